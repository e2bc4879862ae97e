/*
 * Maps each main Crystal UI tab to a lowercase string through its toString override, and turns
 * lists of names into tab lists. The tab values are switched on when a global navigation or
 * pad-tab UI is opened at a chosen tab.
 */
package com.velteno.crystal.ui;

import java.util.ArrayList;
import java.util.List;

public enum MainUiTabConfiguration {
    /**
     * Crystal and Profile are separate constants, but the proxy opens both on the same profile
     * tab.
     */
    Crystal {
        public String toString() {          
            return "crystal";
          }
    },
    Profile {
        public String toString() {          
            return "profile";
          }
    },
    Challenges {
        public String toString() {          
            return "challenges";
          }
    },
    Leaderboards {
        public String toString() {          
            return "leaderboards";
          }
    },
    /**
     * LeaderboardsWithId prints the same "leaderboards" string as Leaderboards, so the string
     * alone cannot tell them apart.
     */
    LeaderboardsWithId {
        public String toString() {          
            return "leaderboards";
          }
    },
    Achievements {
        public String toString() {          
            return "achievements";
          }
    },    
    Gifting {
        public String toString() {          
            return "gifting";
          }
    },
    VirtualCurrencies {
        public String toString() {          
            return "virtualcurrencies";
          }
    },       
    VirtualGoods {
        public String toString() {          
            return "virtualgoods";
          }
    };
    
    /**
     * Enum.valueOf matches constant names such as "Profile", not the lowercase toString values. So
     * "profile" throws IllegalArgumentException, and a null entry throws NullPointerException. An
     * empty list gives an empty list.
     */
    public static List<MainUiTabConfiguration> stringListToConfigurationList(List<String> l) {
        List<MainUiTabConfiguration> tabs = new ArrayList<MainUiTabConfiguration>();
        for(int i = 0; i < l.size(); ++i) {
            tabs.add(MainUiTabConfiguration.valueOf(l.get(i)));
        }
        return tabs;
    }
}
