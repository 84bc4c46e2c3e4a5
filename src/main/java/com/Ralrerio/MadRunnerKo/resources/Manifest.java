/*
 * Publishes one permission name as a string constant for this package's code.
 */
package com.Ralrerio.MadRunnerKo.resources;

public final class Manifest 
{
    public final static class permission 
    {
        public final static String C2D_MESSAGE = "com.Ralrerio.MadRunnerKo.permission.C2D_MESSAGE";
    }
}
