/*
 * Lists the tabs a pull tab UI can show, each printing a lowercase identifier from its toString
 * override. The proxy joins these identifiers into the tab string it gives to a pull tab. A
 * single-tab pull tab uses one value's string; a multi-tab one converts a list of these values one
 * by one. stringListToConfigurationList goes the other way, from names to values.
 */
package com.velteno.crystal.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum for required pulltab tabs: The different configurations required by the pulltab UIs can be selected using this.
 * 
 */
public enum PullTabConfiguration {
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
    /**
     * News is the one value the pull tab attach path treats on its own: it opens that pull tab in
     * the middle state rather than the top one.
     */
    News {
        public String toString() {          
            return "news";
          }
    },
    Leaderboards {
        public String toString() {          
            return "leaderboards";
          }
    },    
    Gifting {
        public String toString() {          
            return "gifting";
          }
    },    
    VirtualGoods {
        public String toString() {          
            return "virtualgoods";
          }
    },
    /**
     * The constant name VirtualCurrency differs from its string "virtualcurrencies". Code that
     * builds values from strings must use the name, and code that reads tab strings sees the other
     * form.
     */
    VirtualCurrency {
        public String toString() {          
            return "virtualcurrencies";
          }
    },        
    Challenges {
        public String toString() {          
            return "challenges";
          }
    },           
    FindFreinds {
        public String toString() {          
            return "findfriends";
          }
    },           
    Freinds {
        public String toString() {          
            return "friends";
          }
    },          
    GiftsAndMarketing {
        public String toString() {          
            return "giftsandmarketing";
          }
    },           
    SwitchUser{
        public String toString() {          
            return "switchuser";
          }
    },    
    Settings{
        public String toString() {          
            return "settings";
          }
    },    
    Achievements{
        public String toString() {          
            return "achievements";
          }
    };
    
    /**
     * valueOf needs exact constant names, case-sensitive: "News" works but "news" throws
     * IllegalArgumentException. Converting an enum's toString output back through this method
     * therefore fails for every constant here. The output keeps the input's order and duplicates.
     */
    public static List<PullTabConfiguration> stringListToConfigurationList(List<String> l) {
        List<PullTabConfiguration> tabs = new ArrayList<PullTabConfiguration>();
        for(int i = 0; i < l.size(); ++i) {
            tabs.add(PullTabConfiguration.valueOf(l.get(i)));
        }
        return tabs;
    }
}
