package com.taldenex.ei.dtse.persondetection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import util.Logger;

/**
 * Provide info to uniquely describe the skill
 */

public class SkillInfo {

    public String name;
    public String hash;
    public String version;
    public String skillId;
    public String license;
    public String dataDir;
    public static final Logger logger = new Logger();

    /**
     * Constructor of SkillInfo
     *
     * @param license license
     * @param dataDir data directory
     */
    public SkillInfo(String license, String dataDir) {
        skillId = "YOUR_SKILL_ID";
        name = "person-detection-android";
        hash = "hello";
        version = "7.0.0";
        this.license = license;
        this.dataDir = dataDir;
    }

    /**
     * Get name of the skill
     *
     * @return skill name
     */
    public String getName() {
        return name;
    }

    /**
     * Get hash
     *
     * @return hash
     */
    public String getHash() {
        return hash;
    }

    public String getLicense() {
        return license;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Get skill id
     *
     * @return skill id
     */
    public String getSkillId() {
        return skillId;
    }

    /**
     * Get deviceId
     *
     * @return always null
     */
    public String getDeviceId() {
        return null;
    }

    public String getDataDir() { return dataDir; }

    /**
     * Returns the id stored in the cache file if that file exists. Otherwise it writes the given
     * deviceId there and returns it. On any failure uniqueID stays empty.
     */
    public String getDeviceId(Context context, String deviceId) {
        String uniqueID = "";
        String mDeviceId = deviceId;
        boolean isValue = false;

        // The cache directory can be cleared by the system. The next call then writes the passed
        // id again.
        String deviceIdFile = context.getCacheDir() + "/android_pd_device_file";
        File file = new File(deviceIdFile);
        if(file.exists()) {
            // read deviceId from file
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The buffer is sized by available(). An empty file gives a zero-length buffer,
                // read returns 0, and the loop ends at once.
                byte[] buffer = new byte[fis.available()];
                int n;
                while ((n = fis.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                byte[] bytes = bos.toByteArray();
                // Android's default charset is UTF-8, which matches the write below.
                uniqueID = new String(bytes);
                fis.close();
                return uniqueID;
            } catch(Exception e) {
                logger.error("failed to read file:%s", e.getMessage());
            }
        } else {
            // create deviceId file
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // A null deviceId throws here. The error is logged, isValue stays false, and
                // uniqueID stays empty.
                byte[] buffer = mDeviceId.getBytes(StandardCharsets.UTF_8);
                fos.write(buffer);
                fos.flush();
                fos.close();
                isValue = true;
            } catch(Exception e) {
                logger.error("failed to write file:%s", e.getMessage());
                try {
                    if (fos != null) fos.close();
                } catch(Exception ignored) {
                }
                // An empty or partial file would be read back as the id by every later call.
                file.delete();
            }
            if(isValue) {
                uniqueID = mDeviceId;
            }
        }

        // can't get deviceId
        return uniqueID;
    }
}
