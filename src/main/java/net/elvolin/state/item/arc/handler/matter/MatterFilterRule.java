/*
 * Splits a rule string at its colons into a numeric type (ITEM gives 0, ITEM_TYPE gives 1, any
 * other prefix keeps the default 0) and the second part as value.
 */
package net.elvolin.state.item.arc.handler.matter;

final class MatterFilterRule {
	int type;
	String value;
	
	public MatterFilterRule(MatterFilterArcHandler matterFilterArcHandler,String matterFilterRuleString) {
		String parts[];
		
		if (matterFilterRuleString!=null && matterFilterRuleString.indexOf(":")>=0) {
			parts=matterFilterRuleString.split(":");
			
			if("ITEM".equals(parts[0])) {
				this.type=0;
			}
			else if("ITEM_TYPE".equals(parts[0])) {
				this.type=1;
			}
			
			this.value=parts[1];
		}
	}
}
