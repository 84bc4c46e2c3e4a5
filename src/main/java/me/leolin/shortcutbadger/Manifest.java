/*
 * Exposes one permission name string; changing it requires recompiling the classes that read it.
 */
package me.leolin.shortcutbadger;

public final class Manifest 
{
    public final static class permission 
    {
        public final static String C2D_MESSAGE = "com.Ralrerio.MadRunnerKo.permission.C2D_MESSAGE";
    }
}
