/*
 * Holds an unordered pair of settlements and stores it in JSON as the two settlement ids. Reading
 * a link back looks each id up in the settlements registry reached through State, so that registry
 * must already hold those ids when a link is read. Matching treats both ends alike, while
 * getOtherSettlement picks an end by comparing against the first one.
 */
package net.elvolin.world.politics.map;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONException;
import org.json.JSONObject;

public class SettlementLink implements JSONObjectSerializable {
    private Settlement settlementOne;
    private Settlement settlementTwo;

    public SettlementLink(JSONObject jso) {
        // A JSONException from a missing key is swallowed. If the first key is missing, both ends
        // stay null, and if only the second is missing, that end stays null.
        try { fromJSONObject(jso); } catch(JSONException e) { }
    }

    public SettlementLink(Settlement settlementOne, Settlement settlementTwo) {
        this.settlementOne = settlementOne;
        this.settlementTwo = settlementTwo;
    }

    /**
     * Matches either end, so a link built as (A, B) answers the same as (B, A).
     */
    public boolean isLinkedTo(Settlement b) {
        return b.equals(settlementOne) || b.equals(settlementTwo);
    }

    /**
     * For link (A, B), passing A gives B, passing B gives A, and passing an unrelated C also gives
     * A, because any argument that is not the first end falls through.
     */
    public Settlement getOtherSettlement(Settlement s) {
        if(getSettlementOne().equals(s)) {
            return getSettlementTwo();
        }

        return getSettlementOne();
    }

    public Settlement getSettlementOne() {
        return settlementOne;
    }

    public Settlement getSettlementTwo() {
        return settlementTwo;
    }

    @Override
    public void fromJSONObject(JSONObject jso) {
        this.settlementOne = State.instance().getWorld().getSettlements().
            getSettlement(jso.getString("settlementOne"));


        this.settlementTwo = State.instance().getWorld().getSettlements().
            getSettlement(jso.getString("settlementTwo"));


    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jso = new JSONObject();

        // Writes the same keys that fromJSONObject reads, so a written link can be read back while
        // the registry knows both ids.
        jso.put("settlementOne", settlementOne.getId());
        jso.put("settlementTwo", settlementTwo.getId());

        return jso;
    }

}
