/*
 * Holds the table and column name strings for the three SQLite tables (user, device, record) whose
 * CREATE TABLE statements are written out literally in MyDBHelper. The SQL there does not use
 * these constants, so renaming a constant here without editing that SQL breaks queries built from
 * them.
 */
package com.lanralio.apps.spectre.utilities;

/**
 * Only static constants; nothing here holds state.
 */
public class DBConstants {

    // User Table - column names
    public static final String USER_TABLE_NAME = "spectre_user";
    /**
     * All user columns are TEXT, so numeric values such as weight, height and habitCount must be
     * converted by callers on read and write.
     */
    public static final String USER_DEVICE_ID = "userDeviceId";
    public static final String USER_NAME = "userName";
    public static final String USER_GENDER = "gender";
    public static final String USER_BIRTH = "birth";
    public static final String USER_UNITS = "units";
    public static final String USER_WEIGHT = "weight";
    public static final String USER_HEIGHT = "height";
    public static final String USER_HABIT_COUNT = "habitCount";
    public static final String USER_HABIT_1_START = "habit1Start";
    public static final String USER_HABIT_1_END = "habit1End";
    public static final String USER_HABIT_2_START = "habit2Start";
    public static final String USER_HABIT_2_END = "habit2End";
    public static final String USER_STRIDE = "stride";
    /**
     * Kept as a separate column from stride.
     */
    public static final String USER_STRIDE_DEFAULT = "stride_default";


    // Device Table - Column names
    public static final String DEVICE_TABLE_NAME = "spectre_device";
    /**
     * deviceStartDate and deviceCompleteDate are declared DATETIME, while deviceUserId is TEXT
     * with no foreign-key constraint to spectre_user.
     */
    public static final String DEVICE_MAC = "deviceMac";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_START_DATE = "deviceStartDate";
    public static final String DEVICE_COMPLETE_DATE = "deviceCompleteDate";
    public static final String DEVICE_USER_ID = "deviceUserId";



    // Record Table - Column names
    public static final String RECORD_TABLE_NAME = "spectre_record";
    /**
     * Record user and device ids are TEXT with no foreign-key constraints, so matching them to the
     * other tables is up to the callers.
     */
    public static final String RECORD_USER_ID = "recordUserId";
    public static final String RECORD_DEVICE_ID = "recordDeviceId";
    public static final String RECORD_DATE = "recordDate";
    public static final String RECORD_IS_COMPLETE = "recordIsComplete";
    public static final String RECORD_RUN_IS_COMPLETE = "recordRunIsComplete";
    public static final String RECORD_STEP = "recordStep";
    /**
     * This column, recordStepTime, recordRunStep and recordRunCalories are the four that onUpgrade
     * adds with default '0' to databases created without them.
     */
    public static final String RECORD_STEP_DISTANCE = "recordStepDistance";
    public static final String RECORD_STEP_TIME = "recordStepTime";
    public static final String RECORD_RUN_DISTANCE = "recordRunDistance";
    public static final String RECORD_RUN_TIME = "recordRunTime";
    public static final String RECORD_RUN_STEP = "recordRunStep";
    public static final String RECORD_RUN_CALORIES = "recordRunCalories";
    public static final String RECORD_CALORIES = "recordCalories";
    public static final String RECORD_SLEEP = "recordSleep";
    public static final String RECORD_AWAKENED_SLEEP = "recordAwakenedSleep";

    // Common columns

    public static final String ID = "_id";

}
