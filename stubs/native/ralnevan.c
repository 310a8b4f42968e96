/*
 * Stand-in for libralnevan.so, the SDK's native core. It is not the core: each of JNIProxy's
 * five natives forwards to the same-named static method of com.ralnevan.android.stub.NativeCore,
 * which does the core's work (and the platform server's) in Java. FindClass from a native method
 * uses the loader of JNIProxy, so NativeCore is the one beside it. A Java exception stays pending
 * and reaches JNIProxy's caller.
 */
#include <jni.h>

static jmethodID find(JNIEnv *env, jclass *core, const char *name, const char *sig)
{
    *core = (*env)->FindClass(env, "com/ralnevan/android/stub/NativeCore");
    return *core == NULL ? NULL : (*env)->GetStaticMethodID(env, *core, name, sig);
}

static jstring forwardString(JNIEnv *env, const char *name, jstring arg)
{
    jclass core;
    jmethodID method = find(env, &core, name, "(Ljava/lang/String;)Ljava/lang/String;");
    return method == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, core, method, arg);
}

static void forwardVoid(JNIEnv *env, const char *name, const char *sig, jstring arg)
{
    jclass core;
    jmethodID method = find(env, &core, name, sig);
    if (method != NULL) {
        (*env)->CallStaticVoidMethod(env, core, method, arg);
    }
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_callNative(JNIEnv *env, jclass cls, jstring command)
{
    return forwardString(env, "callNative", command);
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_getTextJp(JNIEnv *env, jclass cls, jstring key)
{
    return forwardString(env, "getTextJp", key);
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_JNIProxy_tick(JNIEnv *env, jclass cls)
{
    forwardVoid(env, "tick", "()V", NULL);
}

JNIEXPORT jstring JNICALL Java_com_ralnevan_android_JNIProxy_callNativeJPLogin(JNIEnv *env, jclass cls, jstring command)
{
    return forwardString(env, "callNativeJPLogin", command);
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_JNIProxy_sendSocialAPIRequest(JNIEnv *env, jclass cls, jstring request)
{
    forwardVoid(env, "sendSocialAPIRequest", "(Ljava/lang/String;)V", request);
}
