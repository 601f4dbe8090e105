/*
 * Stand-in for the maker's asc_dec voice decoder (libasc_dec.so), which cannot be had: a plain
 * 2-bit ADPCM decoder with the same frame sizes (20 bytes in, 80 16-bit samples out).
 */
#ifndef ASC_DEC_H
#define ASC_DEC_H

#define ASC_DEC_FRAME_BYTES 20
#define ASC_DEC_FRAME_SAMPLES 80

/** Starts a new decoder and returns its handle (0..255). The codec has one mode; mode is unused. */
int asc_dec_init(int mode);

/** Decodes one frame into samples; returns the sample count, or -1 for a bad handle. */
int asc_dec_frame(int handle, const unsigned char *frame, short *samples);

#endif
