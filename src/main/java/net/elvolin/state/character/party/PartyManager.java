/*
 * Owns the list of live parties and gives each new party the next sequential id, starting at 0. It
 * disbands parties by id and offers a returning player to each party until one accepts them back.
 */
package net.elvolin.state.character.party;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.character.PlayerCharacter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartyManager {
	private Logger log = LoggerFactory.getLogger(PartyManager.class);
	
	private long nextPartyId;
	private List parties;

	public PartyManager() {
		super();
		
		nextPartyId = 0;
		parties = new ArrayList();
	}
	
	public Party createParty(PlayerCharacter lead){
		log.info("Party '{}' formed by '{}'.",nextPartyId,lead.getName());
		
		Party nParty;

		// The id is read before it is incremented, so the first party gets 0, and the Party
		// constructor registers the party before it is added here.
		parties.add(nParty=new Party(lead,nextPartyId++));
	
		return nParty;
	}
	
	public void disbandParty(long partyId){
		log.info("Party '{}' disbanded.",partyId);
		
		Party party;
		
		if((party=getParty(partyId))!=null){
			party.disband();

			parties.remove(party);
		}
	}
	
	/**
	 * A linear scan returns the first party with the id, or null when none matches.
	 */
	public Party getParty(long id){
		for(Party p:(List<Party>)parties){
			if(id==p.getId()){
				return p;
			}
		}
		
		return null;
	}
	
	public void checkPlayerAgainstParties(PlayerCharacter p){
		for(Party prty:(List<Party>)parties){
			if(prty.playerRejoinParty(p)){
				break;
			}
		}
	}
}
