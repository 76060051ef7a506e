/*
 * Contract for getting random, unique or gender-based names, and the filter that checks NPC name
 * patterns.
 */
package net.elvolin.state.name;

public interface INameProvider {
	public String provideNameForGender(int gender);
	public String provideUniqueName(String type);
	public String provideName(String type);
	public String getNPCNameFilter();
	public String getNPCNameFilterDescription();
}
