/*
 * Enumerates service types, each bound to an integer code, and converts in both directions:
 * intValue gives a constant's code and valueOfInt turns a code back into a constant. Codes 0
 * through 19 are contiguous; INVALID carries 65535 and is also the result for any code that has no
 * case.
 */
package com.taltavik.rvs.streamer.constant;

public enum ServiceType {
    AI_FACE(0),
    HUMAN(1),
    CLOUD(2),
    RING(3),
    ZOOM(4),
    VIBRATION(5),
    HD(6),
    AD(7),
    MULTI_SCRENN(8),
    TIME_LAPSE(9),
    TWO_WAY_INTERCOM(10),
    DOWNLOAD(11),
    PUSH_GIF(12),
    PUSH(13),
    HIDE(14),
    COVER(15),
    REAL_VIEDO(16),
    TURN_VIP(17),
    MOTION(18),
    FHD(19),
    INVALID(65535);
    
    private int value;

    private ServiceType(int value) {
        this.value = value;
    }

    /**
     * Uses an explicit switch rather than scanning values(), so a new constant needs its own case
     * here or lookups of its code return INVALID.
     */
    public static ServiceType valueOfInt(int i) {
        switch (i) {
            case 0:
                return AI_FACE;
            case 1:
                return HUMAN;
            case 2:
                return CLOUD;
            case 3:
                return RING;
            case 4:
                return ZOOM;
            case 5:
                return VIBRATION;
            case 6:
                return HD;
            case 7:
                return AD;
            case 8:
                return MULTI_SCRENN;
            case 9:
                return TIME_LAPSE;
            case 10:
                return TWO_WAY_INTERCOM;
            case 11:
                return DOWNLOAD;
            case 12:
                return PUSH_GIF;
            case 13:
                return PUSH;
            case 14:
                return HIDE;
            case 15:
                return COVER;
            case 16:
                return REAL_VIEDO;
            case 17:
                return TURN_VIP;
            case 18:
                return MOTION;
            case 19:
                return FHD;
            // Negative codes and codes above 19 land here; 65535 does too, so
            // valueOfInt(INVALID.intValue()) still yields INVALID.
            default:
                return INVALID;
        }
    }

    public int intValue() {
        return this.value;
    }
}
