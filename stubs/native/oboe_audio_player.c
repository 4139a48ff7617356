/*
 * Stand-in for the native library oboe_audio_player, which plays the pads through the phone's
 * audio device. There is no audio device here: this keeps the frames and file parameters loaded
 * for each slot, marks slots playing and stopped, and writes each play to stderr. It implements
 * the native methods of BelroTix.OboeAudioPlayer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOT_COUNT 128
#define STREAM_SAMPLE_RATE 48000

typedef struct {
    float *frames;      /* interleaved stereo */
    jsize sample_count;
    int group;
    int is_loop;
    int pitch;
    int is_playing;
} Slot;

static Slot slots[SLOT_COUNT];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;

static Slot *slot_at(jint index) {
    return (index >= 0 && index < SLOT_COUNT) ? &slots[index] : NULL;
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_loadAudioData(JNIEnv *env, jobject thiz, jint index, jfloatArray frames) {
    Slot *slot = slot_at(index);
    if (slot == NULL || frames == NULL) {
        return;
    }
    jsize count = (*env)->GetArrayLength(env, frames);
    float *copy = malloc(count > 0 ? (size_t) count * sizeof(float) : 1);
    if (copy == NULL) {
        return;
    }
    (*env)->GetFloatArrayRegion(env, frames, 0, count, copy);

    pthread_mutex_lock(&slots_lock);
    free(slot->frames);
    slot->frames = copy;
    slot->sample_count = count;
    slot->is_playing = 0;
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_setAudioFileParams(JNIEnv *env, jobject thiz, jint index, jint group,
                                                 jboolean is_loop, jint pitch) {
    Slot *slot = slot_at(index);
    if (slot == NULL) {
        return;
    }
    pthread_mutex_lock(&slots_lock);
    slot->group = group;
    slot->is_loop = is_loop == JNI_TRUE;
    slot->pitch = pitch;
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT jboolean JNICALL
Java_BelroTix_OboeAudioPlayer_initAudioPlayer(JNIEnv *env, jobject thiz, jint frames_in_burst) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_play(JNIEnv *env, jobject thiz, jint index, jfloat velocity) {
    Slot *slot = slot_at(index);
    pthread_mutex_lock(&slots_lock);
    if (slot != NULL && slot->frames != NULL) {
        slot->is_playing = 1;
    }
    pthread_mutex_unlock(&slots_lock);
    fprintf(stderr, "oboe_audio_player stand-in: play slot %d velocity %.2f\n", (int) index, (double) velocity);
    fflush(stderr);
}

static void mark_stopped(jint index) {
    Slot *slot = slot_at(index);
    if (slot == NULL) {
        return;
    }
    pthread_mutex_lock(&slots_lock);
    slot->is_playing = 0;
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_stop(JNIEnv *env, jobject thiz, jint index) {
    mark_stopped(index);
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_forceStop(JNIEnv *env, jobject thiz, jint index) {
    mark_stopped(index);
}

/* The stream is only opened and closed on a device; there is none here. */
JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_preparePlayback(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_completePlayback(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_BelroTix_OboeAudioPlayer_reset(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < SLOT_COUNT; i++) {
        free(slots[i].frames);
    }
    memset(slots, 0, sizeof(slots));
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT jint JNICALL
Java_BelroTix_OboeAudioPlayer_getPlaybackStreamSampleRate(JNIEnv *env, jobject thiz) {
    return STREAM_SAMPLE_RATE;
}
