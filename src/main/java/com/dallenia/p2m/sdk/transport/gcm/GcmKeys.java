/*
 * Preference key names that GcmDataStore uses for the encrypted GCM values.
 */
package com.dallenia.p2m.sdk.transport.gcm;

final class GcmKeys
{
    public static final String UPDATE_URL_KEY = "gcmId_update_url";
    public static final String SENDER_ID_KEY = "gcm_senderID";
    public static final String REG_ID_KEY = "gcm_regID";

    private GcmKeys()
    {
    }

}
