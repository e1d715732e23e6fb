/*
 * Decides, per feature, whether the running device has it turned off or needs a workaround. The
 * device is identified by Build.MANUFACTURER, Build.MODEL and Build.VERSION.SDK_INT. Both public
 * checks walk a static table of TSDevicesFeaturesItem entries and match type and manufacturer
 * case-insensitively, then scan that entry's model list. The first entry matching both type and
 * manufacturer decides the answer. The tables are fixed when the class loads and hold no mutable
 * state.
 */
package com.briritia.neotreksgrid.utilities;

import android.os.Build;

public class TSDevicesFeatures {

    public enum DeviceFeatureType {
        UNKNOW(0), TRANSPARENT_LAYER(1);

        int id;

        DeviceFeatureType(int id) {
            this.id = id;
        }

        /**
         * Maps a stored integer back to a type: 1 gives TRANSPARENT_LAYER, and any other value,
         * including 0 or a negative number, falls back to UNKNOW.
         */
        public static DeviceFeatureType fromInt(int value) {
            DeviceFeatureType type;
            switch (value) {
                case 1:
                    type = TRANSPARENT_LAYER;
                    break;
                default:
                    type = UNKNOW;
                    break;
            }
            return type;
        }
    }

    protected static class TSDevicesFeaturesItem {

        private DeviceFeatureType type;
        private String manufacture;
        /**
         * Model names compared case-insensitively against Build.MODEL; in the workaround check the
         * entry "*" matches every model.
         */
        private String[] disableModels;
        /**
         * Zero or less means the entry never triggers a workaround; a positive value is the
         * highest SDK level the workaround applies to.
         */
        private int minAndroidVersion;

        public TSDevicesFeaturesItem(DeviceFeatureType featureType, String manufacture, String[] disableModels, int minAndroidVersion) {
            this.type = featureType;
            this.manufacture = manufacture;
            this.disableModels = disableModels;
            this.minAndroidVersion = minAndroidVersion;
        }
    }

    private static final String[] samsungModels = {
            "SM-G930AZ", "SM-G930A", "SM-G930T1", "SM-G930R6", "SM-G930R7", "SM-G930P", "SM-G930T",
            "SM-G930R4", "SM-G930V", "SM-G935AZ", "SM-G935A", "SM-G935T1", "SM-G935R6", "SM-G935R7",
            "SM-G935P", "SM-G935T", "SM-G935R4", "SM-G935V"
    };

    private static final String[] htcModels = {"*"};

    private static final String[] lgModels = {"Nexus 5X", "LG-VS987", "LG-LS992", "LG-H830", "LG-US992"};

    private static final String[] huaweiModels = {"Nexus 6P"};

    private static final TSDevicesFeaturesItem disableFeatures[] = {};

    /**
     * Holds one TRANSPARENT_LAYER entry per manufacturer, each covering all models up to the given
     * SDK level.
     */
    private static final TSDevicesFeaturesItem workaroundFeatures[] = new TSDevicesFeaturesItem[]{
            new TSDevicesFeaturesItem(DeviceFeatureType.TRANSPARENT_LAYER, "samsung", new String[]{"*"}, 23),
            new TSDevicesFeaturesItem(DeviceFeatureType.TRANSPARENT_LAYER, "lge", new String[]{"*"}, 22),
            new TSDevicesFeaturesItem(DeviceFeatureType.TRANSPARENT_LAYER, "Huawei", new String[]{"*"}, 23),
            new TSDevicesFeaturesItem(DeviceFeatureType.TRANSPARENT_LAYER, "HTC", new String[]{"*"}, 23),
            new TSDevicesFeaturesItem(DeviceFeatureType.TRANSPARENT_LAYER, "motorola", new String[]{"*"}, 23),
    };

    /**
     * Returns false only when a disable entry has the same type and manufacturer and an exactly
     * equal model name. Once type and manufacturer match, that entry's verdict is final and later
     * entries are not checked.
     */
    public static boolean isFeatureEnable(DeviceFeatureType featureType) {
        for (TSDevicesFeaturesItem item : disableFeatures) {
            if (item.type == featureType) {
                if (item.manufacture.compareToIgnoreCase(Build.MANUFACTURER) == 0) {
                    for (String model : item.disableModels) {
                        if (model.compareToIgnoreCase(Build.MODEL) == 0) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return true;
    }

    public static boolean shouldUserWorkaroundForFeature(DeviceFeatureType featureType) {
        for (TSDevicesFeaturesItem item : workaroundFeatures) {
            if (item.type == featureType) {
                if (item.manufacture.compareToIgnoreCase(Build.MANUFACTURER) == 0) {
                    for (String model : item.disableModels) {
                        if ((model.compareToIgnoreCase(Build.MODEL) == 0) || model.equals("*")) {
                            if (item.minAndroidVersion > 0) {
                                // Example: a samsung device on SDK 23 hits "*", and 23 >= 23
                                // returns true. On SDK 24 the test fails, and because the samsung
                                // entry already matched, the method returns false below.
                                if (item.minAndroidVersion >= Build.VERSION.SDK_INT) {
                                    return true;
                                }
                            }
                        }
                    }
                    // The manufacturer matched but no model passed, so the search stops here
                    // instead of trying later entries.
                    return false;
                }
            }
        }
        return false;
    }

}
