/*
 * Stand-in for libmkEngineAndroid, the native engine (C++ core and GL renderer): plain answers to
 * mkEngineActivity's JNI methods, and onInit calls back javaPostInit as the engine does.
 */
#include <jni.h>

#define ENGINE(name) Java_com_prisatec_mkengine_mkEngineActivity_##name

#define PREFERED_FPS 30
#define MULTI_TOUCH_NUM 5

JNIEXPORT void JNICALL ENGINE(preInit)(JNIEnv *env, jobject activity, jstring path, jstring filesDirPath) {}

JNIEXPORT void JNICALL ENGINE(onInit)(JNIEnv *env, jobject activity, jint newWidth, jint newHeight)
{
	jclass cls = (*env)->GetObjectClass(env, activity);
	jmethodID postInit = (*env)->GetMethodID(env, cls, "javaPostInit", "(SZ)V");
	(*env)->CallVoidMethod(env, activity, postInit, (jshort) PREFERED_FPS, JNI_TRUE);
}

JNIEXPORT void JNICALL ENGINE(onStep)(JNIEnv *env, jobject activity) {}

JNIEXPORT void JNICALL ENGINE(NativeOnChangeActive)(JNIEnv *env, jobject activity, jboolean isActive) {}

JNIEXPORT void JNICALL ENGINE(onExit)(JNIEnv *env, jobject activity) {}

JNIEXPORT jboolean JNICALL ENGINE(isDebugEngine)(JNIEnv *env, jobject activity) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL ENGINE(hasOpenGLES2)(JNIEnv *env, jobject activity) { return JNI_TRUE; }

JNIEXPORT jint JNICALL ENGINE(hasMultiTouchNum)(JNIEnv *env, jobject activity) { return MULTI_TOUCH_NUM; }
