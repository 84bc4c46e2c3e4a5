/*
 * Publishes one permission name as a compile-time string constant that callers inline.
 */
package com.Ralrerio.MadRunnerKo;

public final class Manifest 
{
    public final static class permission 
    {
        public final static String C2D_MESSAGE = "com.Ralrerio.MadRunnerKo.permission.C2D_MESSAGE";
    }
}
