/*
 * Checked exception thrown in Manifest when an extended properties file yields no JSON object.
 */
package net.elvolin.state;

public class ManifestLoadException extends Exception{

	public ManifestLoadException(){
		super();
	}
	
}
