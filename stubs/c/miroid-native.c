/*
 * Stand-in for the native call engine library "miroid-native", which cannot be had here.
 * It holds exactly the native methods the Java code declares; each one forwards to the Java
 * class com.mellera.enginestub.CoreEngine (stubs/java, on the test class path), which keeps the
 * engine's state and answers the JSON commands; the audio capturer's and renderer's buffers go to
 * its part com.mellera.enginestub.Media. Handles given to Java are JNI global references.
 */
#include <jni.h>
#include <stdint.h>

#define ENGINE "com/mellera/enginestub/CoreEngine"
#define MEDIA "com/mellera/enginestub/Media"

static jobject fromHandle(jlong handle) {
	return (jobject)(intptr_t)handle;
}

static jlong toHandle(JNIEnv *env, jobject obj) {
	return (jlong)(intptr_t)(*env)->NewGlobalRef(env, obj);
}

static jmethodID engineMethod(JNIEnv *env, jlong engine, const char *name, const char *sig) {
	jclass cls = (*env)->GetObjectClass(env, fromHandle(engine));
	return (*env)->GetMethodID(env, cls, name, sig);
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1initialize(JNIEnv *env, jobject self, jobject application) {
	jclass cls = (*env)->FindClass(env, ENGINE);
	if (cls == NULL) {
		return;
	}
	jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(Landroid/app/Application;)L" ENGINE ";");
	jobject engine = (*env)->CallStaticObjectMethod(env, cls, create, application);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	jmethodID initialized = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onInitializedNative", "(J)V");
	(*env)->CallVoidMethod(env, self, initialized, toHandle(env, engine));
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1uninitialize(JNIEnv *env, jobject self, jlong engine) {
	if (engine != 0) {
		(*env)->CallVoidMethod(env, fromHandle(engine), engineMethod(env, engine, "uninitialize", "()V"));
		(*env)->DeleteGlobalRef(env, fromHandle(engine));
	}
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1processCommand(JNIEnv *env, jobject self, jlong engine, jstring jsonCommand) {
	(*env)->CallVoidMethod(env, fromHandle(engine), engineMethod(env, engine, "processCommand", "(Ljava/lang/String;)V"), jsonCommand);
}

JNIEXPORT jint JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1registerListener(JNIEnv *env, jobject self, jlong engine, jlong listener) {
	return (*env)->CallIntMethod(env, fromHandle(engine), engineMethod(env, engine, "registerListener", "(Ljava/lang/Object;)I"), fromHandle(listener));
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1start(JNIEnv *env, jobject self, jlong engine) {
	(*env)->CallVoidMethod(env, fromHandle(engine), engineMethod(env, engine, "start", "()V"));
}

JNIEXPORT void JNICALL Java_com_mellera_softphone_core_MelleraCoreJNI_native_1unregisterListener(JNIEnv *env, jobject self, jlong engine, jlong listener) {
	(*env)->CallVoidMethod(env, fromHandle(engine), engineMethod(env, engine, "unregisterListener", "(Ljava/lang/Object;)V"), fromHandle(listener));
}

JNIEXPORT jlong JNICALL Java_com_mellera_softphone_core_MelleraCoreJNIListener_native_1create(JNIEnv *env, jobject self) {
	return toHandle(env, self);
}

JNIEXPORT void JNICALL Java_com_mellera_dylogicmmandroid_CapturerAudio_1AudioRecord_native_1onNextBuffer(JNIEnv *env, jobject self, jlong capturer, jobject buffer, jint samplesToRead) {
	jclass cls = (*env)->FindClass(env, MEDIA);
	jmethodID captured = (*env)->GetStaticMethodID(env, cls, "onCapturedAudio", "(JLjava/nio/ByteBuffer;I)V");
	(*env)->CallStaticVoidMethod(env, cls, captured, capturer, buffer, samplesToRead);
}

JNIEXPORT jint JNICALL Java_com_mellera_dylogicmmandroid_RendererAudio_1AudioTrack_native_1onNextRenderedBuffer(JNIEnv *env, jobject self, jlong renderer, jbyteArray buffer, jint bytes) {
	jclass cls = (*env)->FindClass(env, MEDIA);
	jmethodID render = (*env)->GetStaticMethodID(env, cls, "onRenderAudio", "(J[BI)I");
	return (*env)->CallStaticIntMethod(env, cls, render, renderer, buffer, bytes);
}
