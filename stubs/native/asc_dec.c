/*
 * Stand-in for the maker's asc_dec voice decoder (libasc_dec.so): a plain 2-bit ADPCM expansion.
 * Each byte holds four 2-bit codes, low bits first. Bit 1 of a code is the sign, bit 0 picks a
 * small (step / 2) or large (3 * step / 2) change; large changes double the step, small ones
 * shrink it to 3/4.
 */
#include "asc_dec.h"

#define ASC_DEC_MAX 256
#define STEP_MIN 16
#define STEP_MAX 8192

/** Per-handle decoder state. */
struct asc_dec_state {
    int sample;
    int step;
};

/* Handles are reused round-robin: the caller never releases them. */
static struct asc_dec_state states[ASC_DEC_MAX];
static unsigned int next_handle;

int asc_dec_init(int mode)
{
    int handle = (int) (__atomic_fetch_add(&next_handle, 1, __ATOMIC_RELAXED) % ASC_DEC_MAX);

    (void) mode;
    states[handle].sample = 0;
    states[handle].step = STEP_MIN;
    return handle;
}

int asc_dec_frame(int handle, const unsigned char *frame, short *samples)
{
    struct asc_dec_state *s;
    int i;

    if (handle < 0 || handle >= ASC_DEC_MAX) {
        return -1;
    }
    s = &states[handle];
    for (i = 0; i < ASC_DEC_FRAME_SAMPLES; i++) {
        int code = (frame[i / 4] >> (2 * (i % 4))) & 3;
        int delta = (code & 1) ? s->step + s->step / 2 : s->step / 2;

        s->sample += (code & 2) ? -delta : delta;
        if (s->sample > 32767) {
            s->sample = 32767;
        } else if (s->sample < -32768) {
            s->sample = -32768;
        }
        s->step = (code & 1) ? s->step * 2 : s->step * 3 / 4;
        if (s->step > STEP_MAX) {
            s->step = STEP_MAX;
        } else if (s->step < STEP_MIN) {
            s->step = STEP_MIN;
        }
        samples[i] = (short) s->sample;
    }
    return ASC_DEC_FRAME_SAMPLES;
}
