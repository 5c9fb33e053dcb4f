/*
 * Stand-in for the game's native engine (libmain.so), which is not part of this project.
 * It implements every native method that the Java side declares: each call is written with its
 * arguments, one whole line a call, to standard error (and, when the system property engine.log
 * names a file, appended to that file too), and answers a plain value computed from its arguments:
 * a yes/no call answers yes, a string call returns its first string argument, a number call returns
 * its first number.
 * nativeGetBuildType answers true (a release build), so the licence check runs.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

static FILE *logFile;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass system;
    jstring path;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_VERSION_1_6;
    system = (*env)->FindClass(env, "java/lang/System");
    path = (jstring) (*env)->CallStaticObjectMethod(env, system,
            (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "engine.log"));
    if (path != NULL)
    {
        const char *c = (*env)->GetStringUTFChars(env, path, NULL);
        logFile = fopen(c, "a");
        (*env)->ReleaseStringUTFChars(env, path, c);
    }
    return JNI_VERSION_1_6;
}

/* Each thread builds its call's line here; logEnd writes the whole line at once. */
static __thread char line[65536];
static __thread size_t length;
static pthread_mutex_t writeLock = PTHREAD_MUTEX_INITIALIZER;

static void out(const char *format, ...)
{
    va_list args;
    int n;
    va_start(args, format);
    n = vsnprintf(line + length, sizeof line - length, format, args);
    va_end(args);
    if (n > 0)
        length = (length + n < sizeof line) ? length + n : sizeof line - 1;
}

static void logStart(const char *cls, const char *name)
{
    length = 0;
    out("engine: %s.%s(", cls, name);
}

static void logNumber(int first, double d)
{
    if (!first) out(", ");
    out("%g", d);
}

static void logString(JNIEnv *env, int first, jstring s)
{
    const char *c;
    if (!first) out(", ");
    if (s == NULL) { out("null"); return; }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    out("\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void logObject(JNIEnv *env, int first, jobject o)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jint i, n;
    if (!first) out(", ");
    if (o == NULL) out("null");
    else if ((*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "[Ljava/lang/Object;")))
    {
        n = (*env)->GetArrayLength(env, (jarray) o);
        out("[");
        for (i = 0; i < n; i++)
            logString(env, i == 0, (jstring) (*env)->CallStaticObjectMethod(env, string,
                    (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"),
                    (*env)->GetObjectArrayElement(env, (jobjectArray) o, i)));
        out("]");
    }
    else if ((*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "[F")))
    {
        jfloat *f = (*env)->GetFloatArrayElements(env, (jfloatArray) o, NULL);
        n = (*env)->GetArrayLength(env, (jarray) o);
        out("[");
        for (i = 0; i < n; i++)
            logNumber(i == 0, f[i]);
        out("]");
        (*env)->ReleaseFloatArrayElements(env, (jfloatArray) o, f, JNI_ABORT);
    }
    else out("object");
}

static void logEnd(void)
{
    out(")\n");
    pthread_mutex_lock(&writeLock);
    fputs(line, stderr);
    fflush(stderr);
    if (logFile != NULL)
    {
        fputs(line, logFile);
        fflush(logFile);
    }
    pthread_mutex_unlock(&writeLock);
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeAudiofocusChanges(JNIEnv *env, jclass cls, jboolean p0)
{
    logStart("FeralGameActivity", "nativeAudiofocusChanges");
    logNumber(1, (double) p0);
    logEnd();
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeDialogComplete(JNIEnv *env, jclass cls, jint p0, jint p1, jint p2, jobjectArray p3)
{
    logStart("FeralGameActivity", "nativeDialogComplete");
    logNumber(1, (double) p0);
    logNumber(0, (double) p1);
    logNumber(0, (double) p2);
    logObject(env, 0, p3);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeDialogCompleteCustom(JNIEnv *env, jclass cls, jint p0, jstring p1)
{
    logStart("FeralGameActivity", "nativeDialogCompleteCustom");
    logNumber(1, (double) p0);
    logString(env, 0, p1);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeEventKeyboardCheckVisibility(JNIEnv *env, jclass cls, jint p0, jint p1, jint p2, jint p3)
{
    logStart("FeralGameActivity", "nativeEventKeyboardCheckVisibility");
    logNumber(1, (double) p0);
    logNumber(0, (double) p1);
    logNumber(0, (double) p2);
    logNumber(0, (double) p3);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeEventKeyboardClosed(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeEventKeyboardClosed");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeExternalAudioChanges(JNIEnv *env, jclass cls, jboolean p0, jboolean p1, jboolean p2)
{
    logStart("FeralGameActivity", "nativeExternalAudioChanges");
    logNumber(1, (double) p0);
    logNumber(0, (double) p1);
    logNumber(0, (double) p2);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeExternalAudioInitial(JNIEnv *env, jclass cls, jboolean p0, jboolean p1, jboolean p2)
{
    logStart("FeralGameActivity", "nativeExternalAudioInitial");
    logNumber(1, (double) p0);
    logNumber(0, (double) p1);
    logNumber(0, (double) p2);
    logEnd();
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeGetBuildType(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeGetBuildType");
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeGooglePlayConnected(JNIEnv *env, jclass cls, jstring p0)
{
    logStart("FeralGameActivity", "nativeGooglePlayConnected");
    logString(env, 1, p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeLowMemory(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeLowMemory");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOnKeyboardConnected(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeOnKeyboardConnected");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOnKeyboardDisconnected(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeOnKeyboardDisconnected");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOnMouseConnected(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeOnMouseConnected");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOnMouseDisconnected(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeOnMouseDisconnected");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOnTouchEvent(JNIEnv *env, jclass cls, jobject p0)
{
    logStart("FeralGameActivity", "nativeOnTouchEvent");
    logObject(env, 1, p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeOverlayUpdated(JNIEnv *env, jclass cls, jboolean p0)
{
    logStart("FeralGameActivity", "nativeOverlayUpdated");
    logNumber(1, (double) p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativePerformNotchCalibration(JNIEnv *env, jclass cls, jobject p0)
{
    logStart("FeralGameActivity", "nativePerformNotchCalibration");
    logObject(env, 1, p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSendEmailComplete(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeSendEmailComplete");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSetDialogsOpen(JNIEnv *env, jclass cls, jboolean p0)
{
    logStart("FeralGameActivity", "nativeSetDialogsOpen");
    logNumber(1, (double) p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSetGoogleDriveEnabled(JNIEnv *env, jclass cls, jboolean p0)
{
    logStart("FeralGameActivity", "nativeSetGoogleDriveEnabled");
    logNumber(1, (double) p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSetIntentData(JNIEnv *env, jclass cls, jstring p0)
{
    logStart("FeralGameActivity", "nativeSetIntentData");
    logString(env, 1, p0);
    logEnd();
}

JNIEXPORT jint JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSetNotchSizeOverride(JNIEnv *env, jclass cls, jint p0)
{
    logStart("FeralGameActivity", "nativeSetNotchSizeOverride");
    logNumber(1, (double) p0);
    logEnd();
    return p0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeShareContentComplate(JNIEnv *env, jclass cls)
{
    logStart("FeralGameActivity", "nativeShareContentComplate");
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeStartupComplete(JNIEnv *env, jclass cls, jint p0, jboolean p1, jboolean p2, jboolean p3)
{
    logStart("FeralGameActivity", "nativeStartupComplete");
    logNumber(1, (double) p0);
    logNumber(0, (double) p1);
    logNumber(0, (double) p2);
    logNumber(0, (double) p3);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeStartupState(JNIEnv *env, jclass cls, jlong p0, jobject p1)
{
    logStart("FeralGameActivity", "nativeStartupState");
    logNumber(1, (double) p0);
    logObject(env, 0, p1);
    logEnd();
}

JNIEXPORT jstring JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeStringReplace(JNIEnv *env, jclass cls, jstring p0)
{
    logStart("FeralGameActivity", "nativeStringReplace");
    logString(env, 1, p0);
    logEnd();
    return p0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeSystemUiVisibilityChange(JNIEnv *env, jclass cls, jint p0)
{
    logStart("FeralGameActivity", "nativeSystemUiVisibilityChange");
    logNumber(1, (double) p0);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeTextInputComplete(JNIEnv *env, jclass cls, jboolean p0, jstring p1)
{
    logStart("FeralGameActivity", "nativeTextInputComplete");
    logNumber(1, (double) p0);
    logString(env, 0, p1);
    logEnd();
}

JNIEXPORT jstring JNICALL Java_com_belrebex_framework_FeralGameActivity_nativeTextInputUpdate(JNIEnv *env, jclass cls, jstring p0, jstring p1, jint p2, jint p3, jint p4)
{
    logStart("FeralGameActivity", "nativeTextInputUpdate");
    logString(env, 1, p0);
    logString(env, 0, p1);
    logNumber(0, (double) p2);
    logNumber(0, (double) p3);
    logNumber(0, (double) p4);
    logEnd();
    return p0;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeAvailableAssets(JNIEnv *env, jclass cls, jobjectArray nameList)
{
    logStart("FeralAssetPacksHandler", "nativeAvailableAssets");
    logObject(env, 1, nameList);
    logEnd();
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeLoadAssetPackData(JNIEnv *env, jclass cls, jstring assetPackName, jboolean gameDataSigned, jstring signatureFilePath, jstring contentFilePath, jlong contentFileSig, jlong contentFileOffset, jlong contentFileSigLength, jlong contentFileLength)
{
    logStart("FeralAssetPacksHandler", "nativeLoadAssetPackData");
    logString(env, 1, assetPackName);
    logNumber(0, (double) gameDataSigned);
    logString(env, 0, signatureFilePath);
    logString(env, 0, contentFilePath);
    logNumber(0, (double) contentFileSig);
    logNumber(0, (double) contentFileOffset);
    logNumber(0, (double) contentFileSigLength);
    logNumber(0, (double) contentFileLength);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeLoadAssetProgress(JNIEnv *env, jclass cls, jstring name, jint status, jlong bytesDownloaded, jlong bytesToDownload, jdouble percent, jint errorCode)
{
    logStart("FeralAssetPacksHandler", "nativeLoadAssetProgress");
    logString(env, 1, name);
    logNumber(0, (double) status);
    logNumber(0, (double) bytesDownloaded);
    logNumber(0, (double) bytesToDownload);
    logNumber(0, (double) percent);
    logNumber(0, (double) errorCode);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralAssetPacksHandler_nativeProgressAssetCompleted(JNIEnv *env, jclass cls, jstring name)
{
    logStart("FeralAssetPacksHandler", "nativeProgressAssetCompleted");
    logString(env, 1, name);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralCloudDrive_nativeSyncCompleteCallback(JNIEnv *env, jobject self, jboolean success)
{
    logStart("FeralCloudDrive", "nativeSyncCompleteCallback");
    logNumber(1, (double) success);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralDisplayCutoutWatcher_nativeSetCutouts(JNIEnv *env, jclass cls, jint rotation, jfloatArray portrait, jfloatArray landscape, jfloatArray upsideDown, jfloatArray reverseLandscape)
{
    logStart("FeralDisplayCutoutWatcher", "nativeSetCutouts");
    logNumber(1, (double) rotation);
    logObject(env, 0, portrait);
    logObject(env, 0, landscape);
    logObject(env, 0, upsideDown);
    logObject(env, 0, reverseLandscape);
    logEnd();
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInitialise(JNIEnv *env, jclass cls)
{
    logStart("FeralInputDeviceDetector", "nativeInitialise");
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInputDeviceAdded(JNIEnv *env, jclass cls, jint id, jstring desc, jstring name, jint vendor, jint product, jint keyboardType, jobjectArray axes)
{
    logStart("FeralInputDeviceDetector", "nativeInputDeviceAdded");
    logNumber(1, (double) id);
    logString(env, 0, desc);
    logString(env, 0, name);
    logNumber(0, (double) vendor);
    logNumber(0, (double) product);
    logNumber(0, (double) keyboardType);
    logObject(env, 0, axes);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralInputDeviceDetector_nativeInputDeviceRemoved(JNIEnv *env, jclass cls, jint id)
{
    logStart("FeralInputDeviceDetector", "nativeInputDeviceRemoved");
    logNumber(1, (double) id);
    logEnd();
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_nativeRegisterProperty(JNIEnv *env, jclass cls, jstring name, jstring json, jstring contents)
{
    logStart("FeralOffscreenWebView", "nativeRegisterProperty");
    logString(env, 1, name);
    logString(env, 0, json);
    logString(env, 0, contents);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_nativeGetPropertyValue(JNIEnv *env, jclass cls, jstring name, jstring json)
{
    logStart("FeralOffscreenWebView", "nativeGetPropertyValue");
    logString(env, 1, name);
    logString(env, 0, json);
    logEnd();
    return name;
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_nativeSetPropertyValue(JNIEnv *env, jclass cls, jstring name, jstring json, jstring value)
{
    logStart("FeralOffscreenWebView", "nativeSetPropertyValue");
    logString(env, 1, name);
    logString(env, 0, json);
    logString(env, 0, value);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_nativeResetPropertyList(JNIEnv *env, jclass cls)
{
    logStart("FeralOffscreenWebView", "nativeResetPropertyList");
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_onCaptureDraw(JNIEnv *env, jclass cls, jobject bitmap, jint id)
{
    logStart("FeralOffscreenWebView", "onCaptureDraw");
    logObject(env, 1, bitmap);
    logNumber(0, (double) id);
    logEnd();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeConsumePurchaseCompleted(JNIEnv *env, jclass cls, jstring sku, jstring purchaseToken, jboolean success)
{
    logStart("FeralGoogleBillingServices", "nativeConsumePurchaseCompleted");
    logString(env, 1, sku);
    logString(env, 0, purchaseToken);
    logNumber(0, (double) success);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeSetObfuscatedAccountID(JNIEnv *env, jclass cls, jstring obfuscatedAccountID)
{
    logStart("FeralGoogleBillingServices", "nativeSetObfuscatedAccountID");
    logString(env, 1, obfuscatedAccountID);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativePurchaseCompleted(JNIEnv *env, jclass cls, jint result, jstring sku)
{
    logStart("FeralGoogleBillingServices", "nativePurchaseCompleted");
    logNumber(1, (double) result);
    logString(env, 0, sku);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativeSkuDetailsResponse(JNIEnv *env, jclass cls, jint responseCode, jobjectArray skuDetails)
{
    logStart("FeralGoogleBillingServices", "nativeSkuDetailsResponse");
    logNumber(1, (double) responseCode);
    logObject(env, 0, skuDetails);
    logEnd();
}

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGoogleBillingServices_nativePurchaseNotification(JNIEnv *env, jclass cls, jstring sku, jboolean success)
{
    logStart("FeralGoogleBillingServices", "nativePurchaseNotification");
    logString(env, 1, sku);
    logNumber(0, (double) success);
    logEnd();
}
