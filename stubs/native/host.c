/* Host stand-in: the directory server's side of the engine's natives in Driver (killDriver,
   setDriverRetryDelay, writeDriverId), ErrorLog (logStatusData) and event/DSEUtil (s1, s2). */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define HOST "standin/host/Host"

/* Hands a request to the host program (standin.host.Host) when it is the one running the engine. */
static void host_call(JNIEnv *env, const char *name, const char *sig, jlong id, jint n)
{
	jclass c = (*env)->FindClass(env, HOST);
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	if (sig[2] == 'I')
		(*env)->CallStaticVoidMethod(env, c, m, id, n);
	else
		(*env)->CallStaticVoidMethod(env, c, m, id);
	(*env)->DeleteLocalRef(env, c);
}

/* A fatal driver error: the host marks the driver stopped and shuts it down later from its own thread. */
JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_Driver_killDriver(JNIEnv *env, jobject self, jlong id)
{
	printf("HOST: kill driver %lld\n", (long long) id);
	fflush(stdout);
	host_call(env, "driverKilled", "(J)V", id, 0);
}

/* A retry error: the host holds the transaction and delivers it again after the delay. */
JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_Driver_setDriverRetryDelay(JNIEnv *env, jobject self,
        jlong id, jint seconds)
{
	printf("HOST: retry driver %lld in %d seconds\n", (long long) id, (int) seconds);
	fflush(stdout);
	host_call(env, "retryDelay", "(JI)V", id, seconds);
}

/* The shim's identity and the activation level it needs; the host only records it. */
JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_Driver_writeDriverId(JNIEnv *env, jobject self,
        jlong id, jstring driverId, jint minVersion)
{
	const char *s = driverId ? (*env)->GetStringUTFChars(env, driverId, NULL) : NULL;
	printf("HOST: driver %lld id \"%s\" min-activation-version %d\n", (long long) id, s ? s : "", (int) minVersion);
	fflush(stdout);
	if (s)
		(*env)->ReleaseStringUTFChars(env, driverId, s);
}

/* A status document for the host's event log; here the log is the console. */
JNIEXPORT void JNICALL Java_com_novell_nds_dirxml_engine_ErrorLog_logStatusData(JNIEnv *env, jclass cls,
        jint type, jbyteArray xml)
{
	jsize n = xml ? (*env)->GetArrayLength(env, xml) : 0;
	jbyte *b = xml ? (*env)->GetByteArrayElements(env, xml, NULL) : NULL;
	printf("HOST: event log (type %d): %.*s\n", (int) type, (int) n, b ? (const char *) b : "");
	fflush(stdout);
	if (b)
		(*env)->ReleaseByteArrayElements(env, xml, b, JNI_ABORT);
}

/* Keyed XOR stream (a plain symmetric scheme, no real protection): the stream comes from a
   generator seeded with a hash of the key, mixed with the key bytes. Applying it twice restores the data. */
static jbyteArray xor_stream(JNIEnv *env, jbyteArray data, jbyteArray key)
{
	jsize n, kn, i;
	jbyte *d, *k;
	jbyteArray out;
	uint64_t st = 14695981039346656037ULL;

	if (data == NULL || key == NULL || (kn = (*env)->GetArrayLength(env, key)) == 0) {
		jclass e = (*env)->FindClass(env, "com/novell/nds/dirxml/engine/VRDException");
		if (e)
			(*env)->ThrowNew(env, e, "no data or no key");
		return NULL;
	}
	n = (*env)->GetArrayLength(env, data);
	d = (*env)->GetByteArrayElements(env, data, NULL);
	k = (*env)->GetByteArrayElements(env, key, NULL);
	for (i = 0; i < kn; i++)
		st = (st ^ (uint8_t) k[i]) * 1099511628211ULL;
	for (i = 0; i < n; i++) {
		st = st * 6364136223846793005ULL + 1442695040888963407ULL;
		d[i] ^= (jbyte) ((st >> 56) ^ (uint8_t) k[i % kn]);
	}
	out = (*env)->NewByteArray(env, n);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, n, d);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_novell_nds_dirxml_engine_event_DSEUtil_s1(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key)
{
	printf("HOST: encrypt %d bytes\n", data ? (int) (*env)->GetArrayLength(env, data) : 0);
	fflush(stdout);
	return xor_stream(env, data, key);
}

JNIEXPORT jbyteArray JNICALL Java_com_novell_nds_dirxml_engine_event_DSEUtil_s2(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray key)
{
	printf("HOST: decrypt %d bytes\n", data ? (int) (*env)->GetArrayLength(env, data) : 0);
	fflush(stdout);
	return xor_stream(env, data, key);
}
