/*
 * Holds an integer duration that is valid only when positive; zero, including the default, or a
 * negative value fails.
 */
package com.talnodex.plugin.message;

public class DurationParams extends PluginParam{
    private int duration;

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isValid() {
        if(duration>0){
            return true;
        }else{
            return false;
        }
    }
}
