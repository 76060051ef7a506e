/*
 * Loads achievement definitions from a JSON array and from each loaded mod, creates each one by
 * reflection from the class it names, and keeps them by id. A player's progress runs through three
 * methods. registerAchievements attaches a metric listener for each pending achievement.
 * checkAchievements tests pending achievements when a metric changes and grants them with their
 * awards. checkForMissingAchievements grants those already met. An achievement is pending while
 * the character stats report -1 for its id. The MD5 hash is taken over the binary form that
 * toBytes builds.
 */
package net.elvolin.state.achievement;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.achievement.award.BaseAchievementAward;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Definitions of available achievements and logic to unlock them.
 */
public class AchievementDefinitions implements Hashable, JSONArraySerializable, ToBinary {

    private Logger logger = LoggerFactory.getLogger(AchievementDefinitions.class);

    /**
     * Keyed by each entry's id field; when an id repeats, the last definition loaded is kept.
     */
    private Map<String,BaseAchievement> definitionsById;
    private String                      md5Hash;

    /**
     * Any exception while loading is logged, and the definitions loaded so far stay in place.
     */
    public AchievementDefinitions(JSONArray jsonData) {

        try {

            this.fromJSONArray(jsonData);
        } catch(Exception ex) {

            this.logger.error(ex.getMessage(), ex);
        }
    }

    public final Collection<BaseAchievement> listAchievementDefinitions() {

        return this.definitionsById.values();
    }

    public BaseAchievement getAchievementDef(String id) {

        return this.definitionsById.get(id);
    }

    /**
     *
     * Registers the listener for every metric observed by an achievement the player has not yet been awarded.
     */
    public void registerAchievements(PlayerCharacter player, IMetricListener metricListener) {

        // One listener registration is made per observed metric of each pending achievement. If
        // two achievements observe the same metric, addListener is called twice for it.
        for(BaseAchievement achievementDef : this.listAchievementDefinitions()) {

            if(player.getCharacterStats().getAchievementAwarded(achievementDef.getId()) == -1) {

                for(String metricUnderObservation : achievementDef.getMetricsObserved()) {

                    player.getMetricsManager().addListener(
                        metricUnderObservation,
                        metricListener
                    );
                }
            }
        }
    }

    /**
     * Grants pending achievements whose conditions already hold, without waiting for a metric
     * change. Unlike checkAchievements, it does not run their award actions.
     */
    public void checkForMissingAchievements(PlayerCharacter player) {

        for(BaseAchievement achievementDef : this.listAchievementDefinitions()) {

            if(player.getCharacterStats().getAchievementAwarded(achievementDef.getId()) == -1) {

                if(achievementDef.satisfiesExistingConditions(player)) {

                    player
                    .getCharacterStats()
                    .awardAchievement(achievementDef.getId());
                }
            }
        }
    }

    /**
     *
     * @param metric
     * @param previousValue
     * @param value
     * @param player
     */
    public void checkAchievements(String metric, Object previousValue, Object value, PlayerCharacter player) {

        for(BaseAchievement achievementDef : this.listAchievementDefinitions()) {

            if(player.getCharacterStats().getAchievementAwarded(achievementDef.getId()) == -1) {

                // metric, previousValue and value describe the change just seen. Each pending
                // achievement decides from them and from the player whether it is now met.
                if(achievementDef.satisfiesConditions(metric, previousValue, value, player)) {

                    player
                    .getCharacterStats()
                    .awardAchievement(achievementDef.getId());

                    // The award actions run after the achievement is recorded, in list order.
                    for(BaseAchievementAward awardDef : achievementDef.getAwards()) {

                        awardDef
                        .award(player);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadAchievement(JSONObject achievementData) {

        try {

            // The class named under the achievement key must have a public constructor that takes
            // a JSONObject. It is loaded through this class's class loader.
            Class<? extends BaseAchievement> achievementImplClass = (Class<? extends BaseAchievement>)AchievementDefinitions.class.getClassLoader().loadClass(achievementData.getString("achievement"));

            Object newAchievement = achievementImplClass.getConstructor(
                JSONObject.class
            ).newInstance(
                achievementData
            );

            this
            .definitionsById
            .put(
                achievementData.getString("id"),
                (BaseAchievement)newAchievement
            );
        } catch(Exception ex) {

            // A missing class, constructor or id, or an exception thrown by the constructor, makes
            // this entry be skipped after logging.
            this.logger.error("Error occurred while loading achievement with class: {}", achievementData.getString("achievement"), ex);
        }
    }

    @Override
    public void fromJSONArray(JSONArray jsonData) {

        // Counts the definition ids listed by mods, including any whose load fails.
        int z = 0;

        this.definitionsById  = new HashMap<String,BaseAchievement>();

        for(int x = 0; x < jsonData.length(); x++) {

            this.loadAchievement(jsonData.getJSONObject(x));
        }

        Mod   nonNullMod = null;
        
        // Mod definitions load after the file's, so a mod id equal to a file id replaces the
        // file's definition.
        for(Mod mod : State.instance().getWorld().getModCache().listMods()) {

            if((nonNullMod = mod) != null) {

                for(String id : nonNullMod.listAchievementDefIds()) {

                    z++;

                    this.loadAchievement(nonNullMod.getAchievementDef(id));
                }
            }
        }

        this.md5Hash = FileUtils.genMD5Hash(this.toBytes());

        this.logger.info(
            "AchievementDefinitions initialized with {} entries ({} from mods).",
            this.definitionsById.size(),
            z
        );
    }

    @Override
    public JSONArray toJSONArray() {

        return null;
    }

    @Override
    public byte[] toBytes() {

        EnhancedDataOutputStream ds = null;

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ds = new EnhancedDataOutputStream(baos);

            // Binary layout: a short count, then each definition's bytes back to back, in the
            // map's key order.
            ds.writeShort(this.definitionsById.size());

            for(String definitionsId : this.definitionsById.keySet()) {

                ds
                .write(
                    this.definitionsById.get(definitionsId).toBytes()
                );
            }

            return baos.toByteArray();
        } catch(Exception ex) {

            // On failure the error is logged and null is returned.
            this.logger.error(ex.getMessage(), ex);
        } finally {

            try {

                ds.close();
            } catch(Exception ex) {

            }
        }

        return null;
    }

    @Override
    public String getMD5Hash() {

        return this.md5Hash;
    }
}
