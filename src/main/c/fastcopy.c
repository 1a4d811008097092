/* The native library fastcopy behind org.zenrovel.acclerate.FastLib. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/*
 * Where bytes lie: a raw address, or a Java array (pinned only while copying) and a byte offset
 * from its element 0.
 */
typedef struct {
	jarray array;
	jlong offset;
	char *address;
} place;

/* A null base means the offset is an address; an array base means it counts bytes from element 0. */
static void atBase(jobject base, jlong offset, place *p) {
	p->array = base;
	p->offset = offset;
	p->address = base == NULL ? (char *) (intptr_t) offset : NULL;
}

/*
 * A direct buffer through its address, a heap buffer through its backing array and array offset.
 * Returns JNI_FALSE, with the exception pending, when a read-only heap buffer keeps its array.
 */
static jboolean atBuffer(JNIEnv *env, jobject buffer, jint index, place *p) {
	char *address = (*env)->GetDirectBufferAddress(env, buffer);
	if(address != NULL) {
		atBase(NULL, (jlong) (intptr_t) (address + index), p);
		return JNI_TRUE;
	}
	jclass cls = (*env)->GetObjectClass(env, buffer);
	jobject array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
	if(!(*env)->ExceptionCheck(env)) {
		atBase(array, (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I")) + (jlong) index, p);
	}
	return !(*env)->ExceptionCheck(env);
}

static void pin(JNIEnv *env, place *p) {
	if(p->array != NULL) {
		p->address = (char *) (*env)->GetPrimitiveArrayCritical(env, p->array, NULL) + p->offset;
	}
}

static void unpin(JNIEnv *env, place *p) {
	if(p->array != NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, p->array, p->address - p->offset, 0);
	}
}

/* Overlap is allowed, as in System.arraycopy. */
static void copy(JNIEnv *env, place *src, place *dest, jlong bytes) {
	pin(env, src);
	pin(env, dest);
	memmove(dest->address, src->address, (size_t) bytes);
	unpin(env, dest);
	unpin(env, src);
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_arrayToArraycopy(JNIEnv *env, jclass cls, jbyteArray src, jint srcPos, jbyteArray dest, jint destPos, jint length) {
	place s, d;
	atBase(src, srcPos, &s);
	atBase(dest, destPos, &d);
	copy(env, &s, &d, length);
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_bufferToBuffercopy(JNIEnv *env, jclass cls, jobject src, jint srcPos, jobject dest, jint destPos, jint length) {
	place s, d;
	if(atBuffer(env, src, srcPos, &s) && atBuffer(env, dest, destPos, &d)) {
		copy(env, &s, &d, length);
	}
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_arrayToBuffercopy(JNIEnv *env, jclass cls, jbyteArray src, jint srcPos, jobject dest, jint destPos, jint length) {
	place s, d;
	atBase(src, srcPos, &s);
	if(atBuffer(env, dest, destPos, &d)) {
		copy(env, &s, &d, length);
	}
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_bufferToArraycopy(JNIEnv *env, jclass cls, jobject src, jint srcPos, jbyteArray dest, jint destPos, jint length) {
	place s, d;
	atBase(dest, destPos, &d);
	if(atBuffer(env, src, srcPos, &s)) {
		copy(env, &s, &d, length);
	}
}

JNIEXPORT void JNICALL Java_org_zenrovel_acclerate_FastLib_copyMemory0(JNIEnv *env, jclass cls, jobject srcBase, jlong srcOffset, jobject destBase, jlong destOffset, jlong bytes) {
	place s, d;
	atBase(srcBase, srcOffset, &s);
	atBase(destBase, destOffset, &d);
	copy(env, &s, &d, bytes);
}
