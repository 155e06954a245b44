/* Host stand-in: the directory server's console for com.novell.nds.dstrace.JNIErrorStream.
   The real host writes the engine's System.out / System.err to its own console; here they go
   to the process's stdout / stderr. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_novell_nds_dstrace_JNIErrorStream_write(JNIEnv *env, jobject self, jint b)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "fIsErrorStream", "Z");
    FILE *out = (*env)->GetBooleanField(env, self, f) ? stderr : stdout;
    fputc(b & 0xff, out);
    fflush(out);
}

JNIEXPORT void JNICALL Java_com_novell_nds_dstrace_JNIErrorStream_writeBytes(JNIEnv *env, jobject self,
        jbyteArray buf, jint off, jint len, jboolean isErr)
{
    FILE *out = isErr ? stderr : stdout;
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    fwrite(b + off, 1, (size_t) len, out);
    fflush(out);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
}
