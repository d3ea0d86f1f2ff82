/*
 * Stand-in for the phone's vendor JNI library libHnMmi_jni: every native method of
 * com.hihonor.mmitest.controller.MmiNativeManager, for runs and tests under Robolectric
 * (loaded through -Djava.library.path). Built by the build with gcc into target/native/.
 *
 * By default it answers like a healthy phone in normal (not factory) mode: every check
 * passes, board id ROBO_PHONE_STANDARD, no auto start, empty station flags.
 * getVerifySignatureResultNative checks the app's data in a plain scheme of its own: a
 * configuration file's signature (its SIGNED_ partner in stubs/etc) must be the file's
 * SHA-256 digest, as the app makes it, repeated 8 times.
 *
 * Property convention (Java system properties, read through JNI on each call):
 *   hnmmi.<nativeMethodName>          replaces the answer: ints and longs as decimal text,
 *                                     booleans "true"/"1", int arrays as numbers separated
 *                                     by commas or spaces, strings as they are.
 *   hnmmi.<nativeMethodName>.<arg>    is read first where an argument selects a thing:
 *                                     sensor id, power node, station/control flag id,
 *                                     device id, light id, TP point index, AP operation,
 *                                     touch screen feature, high temperature parameters,
 *                                     USB speed scene, vibrator command, fingerprint HAL
 *                                     command; "<sensorId>.<subcmd>"
 *                                     for handleSensorParameterNative, "<cmd>.<subcmd>" for
 *                                     handleAmbientLightParameterNative, "<type>.<subType>"
 *                                     for getOeminfoNative.
 *   hnmmi.<nativeMethodName>.last     is set on each write (set, send, start, execute) to
 *                                     the arguments joined by "," (objects by toString(),
 *                                     byte arrays as hex); "" for a write with no arguments.
 *   hnmmi.setTpPressureCalibrationNative.points  TP calibration points (default 15): the
 *                                     stop of the last one moves the TP status from -101
 *                                     (calibration) to -102 (verification).
 * Writes that a later read sees are kept here (control flags, auto start flag, TP state);
 * a property still wins over them. That state is JVM-wide: it outlives tests and sandboxes.
 * Strings are never null.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PREFIX "Java_com_hihonor_mmitest_controller_MmiNativeManager_"
#define FN(type, name) JNIEXPORT type JNICALL Java_com_hihonor_mmitest_controller_MmiNativeManager_##name
/* The native method's own name, taken from the C function name. */
#define ME (__func__ + sizeof(PREFIX) - 1)
/* An int argument as key text, e.g. I(sensorId). */
#define I(v) itoa16((char[16]){0}, (v))
#define BUF 2048
#define FLAGS 32

static volatile int sTpStatus = -101;
static char sControlFlags[FLAGS][64];
static char sAutoStart[64] = "0";

static const char *itoa16(char *b, int v)
{
    snprintf(b, 16, "%d", v);
    return b;
}

/* System.getProperty(key) when val is NULL, else System.setProperty(key, val). */
static jobject sys(JNIEnv *env, const char *key, const char *val)
{
    jclass c = (*env)->FindClass(env, "java/lang/System");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = val ? (*env)->NewStringUTF(env, val) : NULL;
    jobject r = val
        ? (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), k, v)
        : (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;"), k);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        r = NULL;
    }
    (*env)->DeleteLocalRef(env, k);
    if (v) {
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, c);
    return r;
}

/* String.valueOf(obj) copied into out ("null" for null, "" if toString throws). */
static char *text(JNIEnv *env, jobject obj, char *out, size_t n)
{
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jstring s = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf",
        "(Ljava/lang/Object;)Ljava/lang/String;"), obj);
    out[0] = '\0';
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else if (s) {
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        if (u) {
            snprintf(out, n, "%s", u);
            (*env)->ReleaseStringUTFChars(env, s, u);
        }
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, c);
    return out;
}

/* The exact property key into out; 1 if it is set. */
static int get_property(JNIEnv *env, const char *key, char *out, size_t n)
{
    jobject v = sys(env, key, NULL);
    if (!v) {
        return 0;
    }
    text(env, v, out, n);
    (*env)->DeleteLocalRef(env, v);
    return 1;
}

/* hnmmi.<name>.<arg> (when arg is given), then hnmmi.<name>; 1 if one is set. */
static int prop(JNIEnv *env, const char *name, const char *arg, char *out, size_t n)
{
    char key[256];
    if (arg) {
        snprintf(key, sizeof key, "hnmmi.%s.%s", name, arg);
        if (get_property(env, key, out, n)) {
            return 1;
        }
    }
    snprintf(key, sizeof key, "hnmmi.%s", name);
    return get_property(env, key, out, n);
}

static jint int_answer(JNIEnv *env, const char *name, const char *arg, jint def)
{
    char b[64], *end;
    long v;
    if (!prop(env, name, arg, b, sizeof b)) {
        return def;
    }
    v = strtol(b, &end, 10);
    return end == b ? def : (jint) v;
}

static jboolean bool_answer(JNIEnv *env, const char *name, const char *arg, jboolean def)
{
    char b[64];
    if (!prop(env, name, arg, b, sizeof b)) {
        return def;
    }
    return (strcmp(b, "true") == 0 || strcmp(b, "1") == 0) ? JNI_TRUE : JNI_FALSE;
}

static jstring string_answer(JNIEnv *env, const char *name, const char *arg, const char *def)
{
    char b[BUF];
    return (*env)->NewStringUTF(env, prop(env, name, arg, b, sizeof b) ? b : def);
}

static jintArray array_answer(JNIEnv *env, const char *name, const char *arg, const jint *def, jsize n)
{
    char b[BUF], *p = b, *end;
    jint v[256];
    jintArray a;
    if (prop(env, name, arg, b, sizeof b)) {
        for (n = 0; n < 256; p = end) {
            while (*p == ',' || *p == ' ' || *p == '\t') {
                p++;
            }
            v[n] = (jint) strtol(p, &end, 10);
            if (end == p) {
                break;
            }
            n++;
        }
        def = v;
    }
    a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, def);
    return a;
}

/* Sets hnmmi.<name>.last to the formatted arguments. */
static void last(JNIEnv *env, const char *name, const char *fmt, ...)
{
    char key[160], val[BUF];
    jobject old;
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(val, sizeof val, fmt, ap);
    va_end(ap);
    snprintf(key, sizeof key, "hnmmi.%s.last", name);
    old = sys(env, key, val);
    if (old) {
        (*env)->DeleteLocalRef(env, old);
    }
}

static char *hex(JNIEnv *env, jbyteArray a, char *out, size_t n)
{
    jsize i, len = a ? (*env)->GetArrayLength(env, a) : 0;
    jbyte b;
    out[0] = '\0';
    for (i = 0; i < len && (size_t) (2 * i + 3) <= n; i++) {
        (*env)->GetByteArrayRegion(env, a, i, 1, &b);
        out[2 * i] = "0123456789abcdef"[(b >> 4) & 15];
        out[2 * i + 1] = "0123456789abcdef"[b & 15];
        out[2 * i + 2] = '\0';
    }
    return out;
}

/* Sets a private static String field of MmiNativeManager, if it exists. */
static void failInfo(JNIEnv *env, jclass cls, const char *field, jint rc)
{
    char b[64];
    jstring s;
    jfieldID f = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
    if (!f) {
        (*env)->ExceptionClear(env);
        return;
    }
    snprintf(b, sizeof b, "native result=%d", (int) rc);
    s = (*env)->NewStringUTF(env, b);
    (*env)->SetStaticObjectField(env, cls, f, s);
    (*env)->DeleteLocalRef(env, s);
}

/* Stop of TP (or AP) calibration point idx: after the last point, verification begins. */
static void tpCalibStopped(JNIEnv *env, int idx)
{
    char b[32];
    int points = get_property(env, "hnmmi.setTpPressureCalibrationNative.points", b, sizeof b) ? atoi(b) : 15;
    if (idx + 1 >= points) {
        sTpStatus = -102;
    }
}

/* ---- board, mode, station ---- */

FN(jboolean, isFactoryVersionNative)(JNIEnv *env, jclass c) { return bool_answer(env, ME, NULL, JNI_FALSE); }

FN(jstring, getManufactureFileNameNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, "ROBO_PHONE_STANDARD"); }

FN(jint, getManufactureModeNative)(JNIEnv *env, jclass c) { return int_answer(env, ME, NULL, 0); }

FN(jstring, getManufactureStationFlagNative)(JNIEnv *env, jclass c, jint id) { return string_answer(env, ME, I(id), ""); }

FN(jstring, getBsnNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, "ROBOBSN0001"); }

FN(jstring, getOeminfoNative)(JNIEnv *env, jclass c, jint type, jint sub, jint size)
{
    char k[40];
    snprintf(k, sizeof k, "%d.%d", (int) type, (int) sub);
    return string_answer(env, ME, k, "0");
}

/*
 * data is the 32-byte SHA-256 digest the app made of a configuration file, then the 256 bytes of
 * its SIGNED_ partner. The stand-in's own plain scheme: the signature is the digest repeated 8
 * times. 0 (the app's success) when it is, else -1.
 */
FN(jint, getVerifySignatureResultNative)(JNIEnv *env, jclass c, jbyteArray data)
{
    jbyte d[32 + 256];
    int i, ok = data && (*env)->GetArrayLength(env, data) == (jsize) sizeof d;
    if (ok) {
        (*env)->GetByteArrayRegion(env, data, 0, sizeof d, d);
    }
    for (i = 32; ok && i < (int) sizeof d; i++) {
        ok = d[i] == d[i % 32];
    }
    return int_answer(env, ME, NULL, ok ? 0 : -1);
}

FN(jint, releaseFactoryHidlResourceNative)(JNIEnv *env, jclass c)
{
    last(env, ME, "");
    return int_answer(env, ME, NULL, 0);
}

FN(jint, setMmiResultNative)(JNIEnv *env, jclass c, jint index, jint value)
{
    last(env, ME, "%d,%d", (int) index, (int) value);
    return int_answer(env, ME, NULL, 0);
}

FN(jint, setTestCycleNative)(JNIEnv *env, jclass c, jint qrIndex, jint cycle)
{
    last(env, ME, "%d,%d", (int) qrIndex, (int) cycle);
    return int_answer(env, ME, NULL, 0);
}

FN(jstring, getMmiAutoStartFlagNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, sAutoStart); }

FN(jint, disableMmiAutoStartNative)(JNIEnv *env, jclass c, jstring flag)
{
    last(env, ME, "%s", text(env, flag, sAutoStart, sizeof sAutoStart));
    return int_answer(env, ME, NULL, 0);
}

FN(jstring, nativeGetControlFlag)(JNIEnv *env, jclass c, jint id)
{
    int kept = id >= 0 && id < FLAGS && sControlFlags[id][0];
    return string_answer(env, ME, I(id), kept ? sControlFlags[id] : "0");
}

FN(jint, nativeSetControlFlag)(JNIEnv *env, jclass c, jint id, jstring flag)
{
    char f[BUF];
    int kept = id >= 0 && id < FLAGS;
    text(env, flag, kept ? sControlFlags[id] : f, kept ? sizeof sControlFlags[0] : sizeof f);
    last(env, ME, "%d,%s", (int) id, kept ? sControlFlags[id] : f);
    return int_answer(env, ME, NULL, 0);
}

FN(jstring, getTestApkPackageNameNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, ""); }

FN(jint, sendBigDataOperationNative)(JNIEnv *env, jclass c, jobject op)
{
    char o[BUF];
    last(env, ME, "%s", text(env, op, o, sizeof o));
    return int_answer(env, ME, NULL, 0);
}

FN(jint, sendBigDataValueNative)(JNIEnv *env, jclass c, jobject value)
{
    char o[BUF];
    last(env, ME, "%s", text(env, value, o, sizeof o));
    return int_answer(env, ME, NULL, 0);
}

/* ---- sensors ---- */

FN(jint, getSensorCalibrateDelayTimeNative)(JNIEnv *env, jclass c, jint id) { return int_answer(env, ME, I(id), 100); }

FN(jint, getSensorSelfTestDelayTimeNative)(JNIEnv *env, jclass c, jint id) { return int_answer(env, ME, I(id), 100); }

FN(jint, startSensorCalibrateNative)(JNIEnv *env, jclass c, jint id, jint cmd)
{
    last(env, ME, "%d,%d", (int) id, (int) cmd);
    return int_answer(env, ME, I(id), 0);
}

FN(jint, startSensorSelfTestNative)(JNIEnv *env, jclass c, jint id, jint cmd)
{
    last(env, ME, "%d,%d", (int) id, (int) cmd);
    return int_answer(env, ME, I(id), 0);
}

FN(jint, getSensorCalibrateResultNative)(JNIEnv *env, jclass c, jint id) { return int_answer(env, ME, I(id), 0); }

FN(jint, getSensorSelfTestResultNative)(JNIEnv *env, jclass c, jint id) { return int_answer(env, ME, I(id), 0); }

/* SAR: commands 1 2 3, gravity-Y threshold -45 (index 3), light threshold 10 (index 4). */
FN(jstring, getSensorCalibrateTypeNative)(JNIEnv *env, jclass c, jint id)
{
    return string_answer(env, ME, I(id), "1 2 3 -45 10");
}

FN(jint, getCompassRawValueLimitNative)(JNIEnv *env, jclass c) { return int_answer(env, ME, NULL, 1500); }

FN(jboolean, sensorActivateNative)(JNIEnv *env, jclass c, jint id, jboolean on, jint periodNs)
{
    last(env, ME, "%d,%s,%d", (int) id, on ? "true" : "false", (int) periodNs);
    return bool_answer(env, ME, I(id), JNI_TRUE);
}

/* Inside the default ro.mmi.flicker_threshold window 76..84. */
FN(jint, getFlickerFrequencyNative)(JNIEnv *env, jclass c, jint id) { return int_answer(env, ME, I(id), 80); }

FN(jint, setProximitySensorExternalIrModeNative)(JNIEnv *env, jclass c, jint mode)
{
    last(env, ME, "%d", (int) mode);
    return int_answer(env, ME, I(mode), 0);
}

FN(jstring, getRotaryCrownSelfTestNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, "0;rc_test:Success"); }

/* Sub-commands: 7 thermometer "cmd,intervalMs;..", 8 thresholds ("" keeps the app's defaults),
 * 1 sensor id list ("" = one sensor), 2 hinge angles. */
FN(jstring, handleSensorParameterNative)(JNIEnv *env, jclass c, jint id, jint cmd, jint sub, jint len)
{
    char k[40];
    snprintf(k, sizeof k, "%d.%d", (int) id, (int) sub);
    return string_answer(env, ME, k, sub == 7 ? "1,100;2,100" : sub == 2 ? "0 90" : "");
}

/* Ambient light: (0,0) command table, (0,6) screen sync list, else a 16-int command result
 * [cmd, sub, version, status 0, ...]; cmd 2 (find centre) gives [2, sub, 1, x, y, found 1, error 0]. */
FN(jintArray, handleAmbientLightParameterNative)(JNIEnv *env, jclass c, jint id, jint cmd, jint sub, jint len)
{
    static const jint table[6 + 2 * 22] = {
        1, 0, 0, 0, 2, 22,
        1, 0, 0, 0, 90, 90, 255, 255, 255, 0, 0, 0, 100, 1, 100, 1, 0, 0, 0, 0, 0, 0,
        6, 0, 0, 0, 90, 90, 255, 255, 255, 0, 0, 0, 100, 1, 100, 1, 0, 0, 0, 0, 0, 0
    };
    static const jint sync[7] = {1, 2, 0, 0, 2, 9, 10};
    jint res[16] = {0};
    char k[40];
    snprintf(k, sizeof k, "%d.%d", (int) cmd, (int) sub);
    last(env, ME, "%d,%d,%d,%d", (int) id, (int) cmd, (int) sub, (int) len);
    if (cmd == 0 && sub == 0) {
        return array_answer(env, ME, k, table, 6 + 2 * 22);
    }
    if (cmd == 0 && sub == 6) {
        return array_answer(env, ME, k, sync, 7);
    }
    res[0] = cmd;
    res[1] = sub;
    res[2] = 1;
    if (cmd == 2) {
        res[3] = 540;
        res[4] = 1200;
        res[5] = 1;
    }
    return array_answer(env, ME, k, res, 16);
}

/* ---- lights, vibrator, touch, display ---- */

FN(jint, setLightBrightnessNative)(JNIEnv *env, jclass c, jint id, jint level)
{
    last(env, ME, "%d,%d", (int) id, (int) level);
    return int_answer(env, ME, I(id), 0);
}

FN(jint, setHardwareEffectNative)(JNIEnv *env, jclass c, jint feature, jint mode, jint data)
{
    last(env, ME, "%d,%d,%d", (int) feature, (int) mode, (int) data);
    return int_answer(env, ME, I(feature), 0);
}

FN(void, setVibratorParameterNative)(JNIEnv *env, jclass c, jstring cmd)
{
    char s[BUF];
    last(env, ME, "%s", text(env, cmd, s, sizeof s));
}

FN(jstring, getVibratorCalibrateResultNative)(JNIEnv *env, jclass c, jstring cmd)
{
    char s[BUF];
    return string_answer(env, ME, text(env, cmd, s, sizeof s), "1");
}

FN(jint, getCapacitanceTestResultNative)(JNIEnv *env, jclass c)
{
    jint rc = int_answer(env, ME, NULL, 0);
    if (rc != 0) {
        failInfo(env, c, "sTpCapacitanceFailInfo", rc);
    }
    return rc;
}

/* 0 = touch keys supported. */
FN(jint, getTouchKeySupportFlagNative)(JNIEnv *env, jclass c) { return int_answer(env, ME, NULL, 0); }

FN(jint, getTouchKeyCapacitanceTestResultNative)(JNIEnv *env, jclass c)
{
    jint rc = int_answer(env, ME, NULL, 0);
    if (rc != 0) {
        failInfo(env, c, "sTouchKeyCapacitanceFailInfo", rc);
    }
    return rc;
}

FN(jstring, getCapacitanceCalibrateResultNative)(JNIEnv *env, jclass c, jint flag)
{
    return string_answer(env, ME, NULL, "success");
}

FN(jint, setTouchScreenFeatureConfigNative)(JNIEnv *env, jclass c, jint feature, jstring config)
{
    char s[BUF];
    last(env, ME, "%d,%s", (int) feature, text(env, config, s, sizeof s));
    return int_answer(env, ME, I(feature), 0);
}

FN(jstring, getScreenFpsConfigNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, ""); }

FN(jboolean, setScreenFpsNative)(JNIEnv *env, jclass c, jint rate)
{
    last(env, ME, "%d", (int) rate);
    return bool_answer(env, ME, NULL, JNI_TRUE);
}

FN(jstring, getVideoInterpolationModelNative)(JNIEnv *env, jclass c)
{
    return string_answer(env, ME, NULL, "1,red;2,green;3,blue");
}

FN(jint, getVideoInterpolationDefaultModelNative)(JNIEnv *env, jclass c) { return int_answer(env, ME, NULL, 0); }

FN(jint, setVideoInterpolationModelNative)(JNIEnv *env, jclass c, jint enable, jint rate)
{
    last(env, ME, "%d,%d", (int) enable, (int) rate);
    return int_answer(env, ME, NULL, 0);
}

FN(jint, recoverInperpolateFreshRateNative)(JNIEnv *env, jclass c)
{
    last(env, ME, "");
    return int_answer(env, ME, NULL, 0);
}

/* ---- TP / AP pressure: status -101 after entering calibration, -102 after the last stop ---- */

FN(jboolean, isTpPressureSupportNative)(JNIEnv *env, jclass c) { return bool_answer(env, ME, NULL, JNI_TRUE); }

FN(jboolean, controlTpPressureCalibModeNative)(JNIEnv *env, jclass c, jint op)
{
    last(env, ME, "%d", (int) op);
    sTpStatus = -101;
    return bool_answer(env, ME, NULL, JNI_TRUE);
}

FN(jboolean, setTpPressureCalibrationNative)(JNIEnv *env, jclass c, jint op, jint idx)
{
    last(env, ME, "%d,%d", (int) op, (int) idx);
    if (op == 1) {
        tpCalibStopped(env, idx);
    }
    return bool_answer(env, ME, NULL, JNI_TRUE);
}

FN(jint, checkTpPressureCalibPositionNative)(JNIEnv *env, jclass c, jint idx, jint x, jint y)
{
    return int_answer(env, ME, I(idx), 0);
}

FN(jboolean, setTpPressureVerificationNative)(JNIEnv *env, jclass c, jint op, jint idx)
{
    last(env, ME, "%d,%d", (int) op, (int) idx);
    return bool_answer(env, ME, NULL, JNI_TRUE);
}

FN(jint, getTpPressureVerifyResultNative)(JNIEnv *env, jclass c, jint idx) { return int_answer(env, ME, I(idx), -10); }

FN(jint, getTpPressureStatusNative)(JNIEnv *env, jclass c) { return int_answer(env, ME, NULL, sTpStatus); }

FN(jlong, getTpPressureWaitingTimeNative)(JNIEnv *env, jclass c)
{
    char b[64], *end;
    long long v;
    if (!prop(env, ME, NULL, b, sizeof b)) {
        return 0;
    }
    v = strtoll(b, &end, 10);
    return end == b ? 0 : (jlong) v;
}

/* AP ops: 2 supported? (0 = no), 4 status, 11 standing time, 3 open, 10 close, 6 stop
 * calibration (advances the TP state); the other ops answer 1 = OK. */
FN(jint, setApPressureCalibExternNative)(JNIEnv *env, jclass c, jint type, jint op, jintArray data)
{
    jint d[3] = {0, 0, 0};
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (n > 0) {
        (*env)->GetIntArrayRegion(env, data, 0, n < 3 ? n : 3, d);
    }
    last(env, ME, "%d,%d,%d,%d,%d", (int) type, (int) op, (int) d[0], (int) d[1], (int) d[2]);
    if (op == 3 || op == 10) {
        sTpStatus = -101;
    } else if (op == 6) {
        tpCalibStopped(env, d[0]);
    }
    return int_answer(env, ME, I(op), op == 2 || op == 11 ? 0 : op == 4 ? sTpStatus : 1);
}

/* ---- power, USB, misc ---- */

FN(jint, setPowerStateNative)(JNIEnv *env, jclass c, jstring node, jstring value)
{
    char n[BUF], v[BUF];
    text(env, node, n, sizeof n);
    last(env, ME, "%s,%s", n, text(env, value, v, sizeof v));
    return int_answer(env, ME, n, 0);
}

/* adaptor_type 4 = FCP (11 = wireless, 0 = USB), *_succ 0 = pass, *_mmi_timeout tries,
 * wireless (aux) tx 160 = 0xA0 pass, cc_orientation 1 = front, interface_type 2 = pogopin port. */
FN(jstring, getPowerStateNative)(JNIEnv *env, jclass c, jstring node)
{
    static const char *const answers[][2] = {
        {"adaptor_type", "4"}, {"wireless_tx_test", "160"}, {"wireless_aux_tx_test", "160"},
        {"cc_orientation", "1"}, {"interface_type", "2"}, {"hvdc_mmi_timeout", "10"},
        {"hsc_mmi_timeout", "10"}, {"wlc_mmi_timeout", "10"}
    };
    char n[BUF];
    const char *def = "0";
    size_t i;
    text(env, node, n, sizeof n);
    for (i = 0; i < sizeof answers / sizeof answers[0]; i++) {
        if (strcmp(n, answers[i][0]) == 0) {
            def = answers[i][1];
        }
    }
    return string_answer(env, ME, n, def);
}

FN(jint, checkUsbSpeedNative)(JNIEnv *env, jclass c, jstring scene)
{
    char s[BUF];
    return int_answer(env, ME, text(env, scene, s, sizeof s), 0);
}

/* "start", "stop <state>" and "get_status" all answer 0 (success). */
FN(jint, executeHighTemperInterceptCmdNative)(JNIEnv *env, jclass c, jstring scene, jstring params)
{
    char s[BUF], p[BUF];
    text(env, scene, s, sizeof s);
    text(env, params, p, sizeof p);
    last(env, ME, "%s,%s", s, p);
    return int_answer(env, ME, p, 0);
}

/* 1 = pass. */
FN(jint, getMmiDeviceFeaturesCheckResultNative)(JNIEnv *env, jclass c, jint dev) { return int_answer(env, ME, I(dev), 1); }

/* 0 = done; the result polls 31 (fingerprint) and 32 (slave fingerprint) answer 1 = feature passed,
 * 905 (hint text colour) white. */
FN(jint, sendCmdToFingerprintHalNative)(JNIEnv *env, jclass c, jint cmd, jbyteArray para)
{
    char h[BUF];
    last(env, ME, "%d,%s", (int) cmd, hex(env, para, h, sizeof h));
    return int_answer(env, ME, I(cmd), cmd == 31 || cmd == 32 ? 1 : cmd == 905 ? (jint) 0xFFFFFFFF : 0);
}

FN(jint, setMockCardTestModeNative)(JNIEnv *env, jclass c, jstring mode)
{
    char s[BUF];
    last(env, ME, "%s", text(env, mode, s, sizeof s));
    return int_answer(env, ME, NULL, 0);
}

FN(jstring, getMockCardTestResultNative)(JNIEnv *env, jclass c) { return string_answer(env, ME, NULL, ""); }
