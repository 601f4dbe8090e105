/*
 * Stand-in for the maker's libDecodeJni.so: the JNI methods of
 * com.actions.voicebletest.jni.DecodeJni, handed on to the asc_dec stand-in.
 */
#include <jni.h>

#include "asc_dec.h"

/** Starts a decoder; returns its handle. */
JNIEXPORT jshort JNICALL
Java_com_actions_voicebletest_jni_DecodeJni_decodeInit(JNIEnv *env, jobject self, jshort mode)
{
    (void) env;
    (void) self;
    return (jshort) asc_dec_init(mode);
}

/**
 * Decodes one frame: the first 10 shorts of inData hold the 20 frame bytes, little-endian.
 * Returns a new short[80], or null for a bad handle or short input.
 */
JNIEXPORT jshortArray JNICALL
Java_com_actions_voicebletest_jni_DecodeJni_Decode(JNIEnv *env, jobject self, jshortArray inData,
                                                   jshort handle, jshort type)
{
    jshort words[ASC_DEC_FRAME_BYTES / 2];
    unsigned char frame[ASC_DEC_FRAME_BYTES];
    short samples[ASC_DEC_FRAME_SAMPLES];
    jshortArray out;
    int i;

    (void) self;
    (void) type;
    (*env)->GetShortArrayRegion(env, inData, 0, ASC_DEC_FRAME_BYTES / 2, words);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    for (i = 0; i < ASC_DEC_FRAME_BYTES / 2; i++) {
        frame[2 * i] = (unsigned char) (words[i] & 0xff);
        frame[2 * i + 1] = (unsigned char) ((words[i] >> 8) & 0xff);
    }
    if (asc_dec_frame(handle, frame, samples) < 0) {
        return NULL;
    }
    out = (*env)->NewShortArray(env, ASC_DEC_FRAME_SAMPLES);
    if (out != NULL) {
        (*env)->SetShortArrayRegion(env, out, 0, ASC_DEC_FRAME_SAMPLES, samples);
    }
    return out;
}
