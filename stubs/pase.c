/*
 * Stand-in for the maker's native key library "pase", which can't be had.
 * PaseKey.enc(String) returns a hex FNV-1a hash of the time string it is given;
 * the real key algorithm is not known here.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_smart_comprehensive_mediaplayer_PaseKey_enc(JNIEnv *env, jobject self, jstring input_time)
{
	const char *time = (*env)->GetStringUTFChars(env, input_time, NULL);
	unsigned long long hash = 14695981039346656037ULL;
	char key[17];

	for (const char *c = time; *c; c++) {
		hash ^= (unsigned char)*c;
		hash *= 1099511628211ULL;
	}
	(*env)->ReleaseStringUTFChars(env, input_time, time);
	snprintf(key, sizeof key, "%016llx", hash);
	return (*env)->NewStringUTF(env, key);
}
