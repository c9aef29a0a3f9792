/*
 * Stand-in for the native face engine libNFaceVerificationClient.so, which cannot be had.
 *
 * A plain replacement that exports every function the Java wrapper
 * (com.pelnenor.face.verification.client) binds through JNA, plus its two JNI calls. It computes
 * its answers from what it is given:
 * - frames come from the Java camera procedures (NV21, luma plane first) and are turned upright
 *   with the frame's orientation flip type;
 * - the face box is the region brighter than the frame's mean, the quality comes from the face's
 *   contrast, the liveness score from how much the face changes between frames;
 * - a template is a normalised 16x16 grid of the face's brightness behind an "SFVT" header, and
 *   two templates match by the correlation of their grids.
 * It is not a face recognizer.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EXPORT __attribute__((visibility("default")))

#define N_OK 0
#define N_ERROR -1
#define N_ARGUMENT -2
#define N_INVALID_OPERATION -3
#define N_NOT_FOUND -5

/* NStatus */
enum { ST_NONE = 0, ST_SUCCESS = 1, ST_TIMEOUT = 2, ST_CANCELED = 3, ST_BAD_QUALITY = 4, ST_MATCH_NOT_FOUND = 5,
       ST_CAMERA_NOT_FOUND = 6, ST_FACE_NOT_FOUND = 7, ST_LIVENESS_CHECK_FAILED = 8 };
/* NLivenessMode */
enum { MODE_NONE = 0, MODE_CUSTOM = 5 };
/* NLivenessAction */
#define ACTION_KEEP_STILL 1
/* NIcaoWarningsExtended codes; codes 1 to 30 are also the bits 1 << (code - 1) of NIcaoWarnings */
enum { EXT_FACE_NOT_DETECTED = 1, EXT_FACE_DARKNESS = 24, EXT_WASHED_OUT = 26, EXT_MAX = 40 };

#define NV21 825382478
#define GRID 16
#define TEMPLATE_HEADER 8
#define TEMPLATE_SIZE (TEMPLATE_HEADER + GRID * GRID)

typedef int (*NameProc)(const char *cameraName);
typedef int (*GetFrameProc)(const char *cameraName, int *rotationFlipType, int *orientationFlipType, int *height,
                            int *width, int *mediaSubType, unsigned char **data, int *dataLength);
typedef int (*GetCameraNamesProc)(char **names, int *count);
typedef int (*PreviewCallback)(void *preview, void *userData);

/* A preview or a result: both are read through the same getters. */
typedef struct {
	int refs;
	int status;
	int ext[EXT_MAX];
	int extCount;
	int action;
	int x, y, w, h;
	signed char liveness;
	signed char quality;
	int width, height;
	unsigned char *grey;
	uint32_t *argb;
	unsigned char *templ;
	int templLength;
	int score;
} NObject;

static __thread char *lastError;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject context;

static int logging;
static int livenessMode, matchingThreshold, timeoutMs, manualCapturing, checkIcao, disallowMultipleFaces;
static int enrollToMMAbis, icaoFilter, blinkTimeout, usePassiveLiveness, useSeparateBlink;
static signed char livenessThreshold, qualityThreshold, passiveQuality, passiveSensitivity;
static signed char extThresholds[EXT_MAX], icaoThresholds[32];
static float blinkHysteresis, blinkOcclusion, blinkThreshold;
static char *customSequence, *mmabisSubjectId;
static int actions[32], actionCount;

static char **cameras;
static int cameraCount, currentCamera = -1;
static NameProc startProc, stopProc;
static GetFrameProc getFrameProc;
static GetCameraNamesProc getCameraNamesProc;
static PreviewCallback previewCallback;
static void *previewUserData;

static volatile int busy, cancelRequested, forceRequested;
static NObject *pending;

static int fail(int code, const char *message) {
	free(lastError);
	lastError = strdup(message);
	return code;
}

static int giveText(const char *text, char **out, int *length) {
	if (!out) return fail(N_ARGUMENT, "output is null");
	*out = text ? strdup(text) : NULL;
	if (length) *length = text ? (int)strlen(text) : 0;
	return N_OK;
}

static int giveBytes(const unsigned char *data, int size, void **out, int *length) {
	if (!out || !length) return fail(N_ARGUMENT, "output is null");
	*out = NULL;
	*length = 0;
	if (data && size > 0) {
		*out = malloc(size);
		memcpy(*out, data, size);
		*length = size;
	}
	return N_OK;
}

static long long millis(void) {
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void resetSettings(void) {
	livenessMode = 1;
	livenessThreshold = 50;
	qualityThreshold = 50;
	passiveQuality = 40;
	passiveSensitivity = 30;
	matchingThreshold = 48;
	timeoutMs = 20000;
	manualCapturing = checkIcao = disallowMultipleFaces = enrollToMMAbis = icaoFilter = 0;
	usePassiveLiveness = 1;
	useSeparateBlink = 0;
	blinkTimeout = 2000;
	blinkHysteresis = blinkOcclusion = blinkThreshold = 0;
	memset(extThresholds, 50, sizeof(extThresholds));
	memset(icaoThresholds, 50, sizeof(icaoThresholds));
	free(customSequence);
	customSequence = strdup(" ");
	actionCount = 0;
	free(mmabisSubjectId);
	mmabisSubjectId = strdup("");
}

static NObject *newObject(void) {
	NObject *object = calloc(1, sizeof(NObject));
	object->refs = 1;
	return object;
}

static void unref(NObject *object) {
	if (object && --object->refs == 0) {
		free(object->grey);
		free(object->argb);
		free(object->templ);
		free(object);
	}
}

/* ---- images ---- */

/* Turns an NV21 frame upright: rotate clockwise by (flip & 3) quarter turns, then mirror X (4) and Y (8). */
static void upright(const unsigned char *nv21, int width, int height, int flip, NObject *object) {
	int rotation = flip < 0 ? 0 : flip & 3;
	int flipX = flip > 0 && (flip & 4), flipY = flip > 0 && (flip & 8);
	int ow = (rotation & 1) ? height : width, oh = (rotation & 1) ? width : height;
	object->width = ow;
	object->height = oh;
	object->grey = malloc(ow * oh);
	object->argb = malloc(ow * oh * sizeof(uint32_t));
	for (int oy = 0; oy < oh; oy++) {
		for (int ox = 0; ox < ow; ox++) {
			int x = flipX ? ow - 1 - ox : ox, y = flipY ? oh - 1 - oy : oy, sx, sy;
			switch (rotation) {
			case 1: sx = y; sy = height - 1 - x; break;
			case 2: sx = width - 1 - x; sy = height - 1 - y; break;
			case 3: sx = width - 1 - y; sy = x; break;
			default: sx = x; sy = y; break;
			}
			int luma = nv21[sy * width + sx];
			const unsigned char *vu = nv21 + width * height + (sy / 2) * width + (sx & ~1);
			int v = vu[0] - 128, u = vu[1] - 128;
			int r = luma + (1436 * v >> 10), g = luma - ((352 * u + 731 * v) >> 10), b = luma + (1815 * u >> 10);
			r = r < 0 ? 0 : r > 255 ? 255 : r;
			g = g < 0 ? 0 : g > 255 ? 255 : g;
			b = b < 0 ? 0 : b > 255 ? 255 : b;
			object->grey[oy * ow + ox] = luma;
			object->argb[oy * ow + ox] = 0xFF000000u | r << 16 | g << 8 | b;
		}
	}
}

static void greyToArgb(NObject *object) {
	int n = object->width * object->height;
	object->argb = malloc(n * sizeof(uint32_t));
	for (int i = 0; i < n; i++) {
		uint32_t g = object->grey[i];
		object->argb[i] = 0xFF000000u | g << 16 | g << 8 | g;
	}
}

/* Binary PGM (P5, 8 bits) of a region of the grey image. */
static unsigned char *toPgm(const NObject *object, int x, int y, int w, int h, int *size) {
	char header[64];
	int headerLength = snprintf(header, sizeof(header), "P5\n%d %d\n255\n", w, h);
	unsigned char *pgm = malloc(headerLength + w * h);
	memcpy(pgm, header, headerLength);
	for (int row = 0; row < h; row++) memcpy(pgm + headerLength + row * w, object->grey + (y + row) * object->width + x, w);
	*size = headerLength + w * h;
	return pgm;
}

static int pgmNumber(const unsigned char *data, int size, int *position) {
	while (*position < size) {
		if (data[*position] == '#') {
			while (*position < size && data[*position] != '\n') (*position)++;
		} else if (data[*position] == ' ' || data[*position] == '\t' || data[*position] == '\r' || data[*position] == '\n') {
			(*position)++;
		} else {
			break;
		}
	}
	int value = -1;
	while (*position < size && data[*position] >= '0' && data[*position] <= '9') {
		value = (value < 0 ? 0 : value * 10) + data[*position] - '0';
		(*position)++;
	}
	return value;
}

static NObject *fromPgm(const unsigned char *data, int size) {
	if (!data || size < 2 || data[0] != 'P' || data[1] != '5') return NULL;
	int position = 2;
	int w = pgmNumber(data, size, &position), h = pgmNumber(data, size, &position), max = pgmNumber(data, size, &position);
	position++;
	if (w <= 0 || h <= 0 || max != 255 || size - position < w * h) return NULL;
	NObject *object = newObject();
	object->width = w;
	object->height = h;
	object->grey = malloc(w * h);
	memcpy(object->grey, data + position, w * h);
	greyToArgb(object);
	return object;
}

/* ---- analysis ---- */

static void addWarning(NObject *object, int code) {
	if (code <= 30 && (icaoFilter & (1 << (code - 1)))) return;
	object->ext[object->extCount++] = code;
}

/* Face box, quality and brightness warnings of an upright frame; liveness against the previous one. */
static void analyze(NObject *object, const NObject *previous) {
	int w = object->width, h = object->height;
	const unsigned char *grey = object->grey;
	long long sum = 0;
	for (int i = 0; i < w * h; i++) sum += grey[i];
	int level = (int)(sum / (w * h)) + 24;
	int *columns = calloc(w, sizeof(int)), *rows = calloc(h, sizeof(int));
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			if (grey[y * w + x] > level) {
				columns[x]++;
				rows[y]++;
			}
		}
	}
	int left = -1, right = -1, top = -1, bottom = -1;
	for (int x = 0; x < w; x++) {
		if (columns[x] >= h / 40 + 1) {
			if (left < 0) left = x;
			right = x;
		}
	}
	for (int y = 0; y < h; y++) {
		if (rows[y] >= w / 40 + 1) {
			if (top < 0) top = y;
			bottom = y;
		}
	}
	free(columns);
	free(rows);
	if (left < 0 || top < 0 || right - left < 15 || bottom - top < 15) {
		object->status = ST_FACE_NOT_FOUND;
		addWarning(object, EXT_FACE_NOT_DETECTED);
		return;
	}
	object->x = left;
	object->y = top;
	object->w = right - left + 1;
	object->h = bottom - top + 1;
	double mean = 0, squares = 0, change = 0;
	int n = object->w * object->h;
	int comparable = previous && previous->grey && previous->width == w && previous->height == h;
	for (int y = top; y <= bottom; y++) {
		for (int x = left; x <= right; x++) {
			int value = grey[y * w + x];
			mean += value;
			squares += (double)value * value;
			if (comparable) change += abs(value - previous->grey[y * w + x]);
		}
	}
	mean /= n;
	double deviation = sqrt(fmax(0, squares / n - mean * mean));
	object->quality = (signed char)fmin(100, round(deviation * 2));
	object->liveness = livenessMode == MODE_NONE ? 0 : (signed char)fmin(100, round(25 * change / n));
	if (fmin(100, mean * 100 / 96) < extThresholds[EXT_FACE_DARKNESS]) addWarning(object, EXT_FACE_DARKNESS);
	if (fmin(100, (255 - mean) * 100 / 96) < extThresholds[EXT_WASHED_OUT]) addWarning(object, EXT_WASHED_OUT);
	object->status = object->quality < qualityThreshold ? ST_BAD_QUALITY : ST_NONE;
}

static void createTemplate(NObject *object) {
	double cells[GRID * GRID], mean = 0, squares = 0;
	for (int cy = 0; cy < GRID; cy++) {
		for (int cx = 0; cx < GRID; cx++) {
			int x0 = object->x + cx * object->w / GRID, x1 = object->x + (cx + 1) * object->w / GRID;
			int y0 = object->y + cy * object->h / GRID, y1 = object->y + (cy + 1) * object->h / GRID;
			double total = 0;
			int count = 0;
			for (int y = y0; y < y1; y++)
				for (int x = x0; x < x1; x++, count++) total += object->grey[y * object->width + x];
			cells[cy * GRID + cx] = count ? total / count : 0;
			mean += cells[cy * GRID + cx];
		}
	}
	mean /= GRID * GRID;
	for (int i = 0; i < GRID * GRID; i++) squares += (cells[i] - mean) * (cells[i] - mean);
	double deviation = sqrt(squares / (GRID * GRID));
	free(object->templ);
	object->templ = malloc(TEMPLATE_SIZE);
	memcpy(object->templ, "SFVT\1\20\0\0", TEMPLATE_HEADER);
	for (int i = 0; i < GRID * GRID; i++) {
		double value = deviation < 1 ? 128 : 128 + 48 * (cells[i] - mean) / deviation;
		object->templ[TEMPLATE_HEADER + i] = (unsigned char)fmax(0, fmin(255, round(value)));
	}
	object->templLength = TEMPLATE_SIZE;
}

static int isTemplate(const unsigned char *data, int size) {
	return data && size == TEMPLATE_SIZE && (memcmp(data, "SFVT\1\20", 6) == 0 || memcmp(data, "SMOC\1\20", 6) == 0);
}

/* 0 to 100 from the correlation of the two grids. */
static int matchTemplates(const unsigned char *a, const unsigned char *b) {
	double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
	for (int i = TEMPLATE_HEADER; i < TEMPLATE_SIZE; i++) {
		ma += a[i];
		mb += b[i];
	}
	ma /= GRID * GRID;
	mb /= GRID * GRID;
	for (int i = TEMPLATE_HEADER; i < TEMPLATE_SIZE; i++) {
		ab += (a[i] - ma) * (b[i] - mb);
		aa += (a[i] - ma) * (a[i] - ma);
		bb += (b[i] - mb) * (b[i] - mb);
	}
	if (aa <= 0 || bb <= 0) return 0;
	return (int)fmax(0, round(100 * ab / sqrt(aa * bb)));
}

/* ---- capture ---- */

static int reportedAction(NObject *object, int step) {
	if (object->status == ST_FACE_NOT_FOUND || livenessMode == MODE_NONE) return 0;
	if (livenessMode == MODE_CUSTOM && step < actionCount) return actions[step];
	return ACTION_KEEP_STILL;
}

/* Takes frames from the current camera until one is accepted, Force, Cancel or the timeout. */
static int capture(NObject **result) {
	*result = NULL;
	if (currentCamera < 0) {
		*result = newObject();
		(*result)->status = ST_CAMERA_NOT_FOUND;
		return N_OK;
	}
	if (!startProc || !stopProc || !getFrameProc) return fail(N_INVALID_OPERATION, "camera procedures are not set");
	const char *camera = cameras[currentCamera];
	cancelRequested = forceRequested = 0;
	busy = 1;
	int rc = startProc(camera);
	if (rc < 0) {
		busy = 0;
		return rc;
	}
	long long start = millis();
	int step = 0, status = ST_NONE;
	NObject *last = NULL;
	while (status == ST_NONE) {
		if (cancelRequested) {
			status = ST_CANCELED;
			break;
		}
		int rotationFlip, orientationFlip, height, width, mediaSubType, length;
		unsigned char *data = NULL;
		rc = getFrameProc(camera, &rotationFlip, &orientationFlip, &height, &width, &mediaSubType, &data, &length);
		if (rc >= 0 && (mediaSubType != NV21 || !data || length < width * height * 3 / 2 || width <= 0 || height <= 0))
			rc = fail(N_ARGUMENT, "frame is not NV21");
		if (rc < 0) break;
		NObject *frame = newObject();
		upright(data, width, height, orientationFlip, frame);
		analyze(frame, last);
		frame->action = reportedAction(frame, step);
		int livenessMet = livenessMode == MODE_NONE || frame->liveness >= livenessThreshold;
		if (livenessMode == MODE_CUSTOM && frame->status != ST_FACE_NOT_FOUND && frame->liveness >= livenessThreshold && step < actionCount) step++;
		unref(last);
		last = frame;
		if (previewCallback && (rc = previewCallback(frame, previewUserData)) < 0) break;
		int accepted = frame->status == ST_NONE && livenessMet && (livenessMode != MODE_CUSTOM || step >= actionCount);
		if (forceRequested || (!manualCapturing && accepted)) {
			if (frame->status != ST_NONE) status = frame->status;
			else if (!livenessMet) status = ST_LIVENESS_CHECK_FAILED;
			else status = ST_SUCCESS;
		} else if (millis() - start > timeoutMs) {
			status = ST_TIMEOUT;
		}
	}
	busy = 0;
	char *error = rc < 0 && lastError ? strdup(lastError) : NULL;
	int stopped = stopProc(camera);
	if (rc < 0) {
		unref(last);
		if (error) fail(rc, error);
		free(error);
		return rc;
	}
	if (stopped < 0) {
		unref(last);
		return stopped;
	}
	if (!last) last = newObject();
	last->status = status;
	if (status == ST_SUCCESS) createTemplate(last);
	*result = last;
	return N_OK;
}

static void setPending(NObject *object) {
	pthread_mutex_lock(&lock);
	unref(pending);
	pending = object;
	pthread_mutex_unlock(&lock);
}

/* Registration key bytes derived from the pending template. */
static int giveRegistrationKey(const NObject *object, void **key, int *size) {
	if (!object->templ) return giveBytes(NULL, 0, key, size);
	unsigned char bytes[20];
	memcpy(bytes, "SREG", 4);
	for (int round = 0; round < 4; round++) {
		uint32_t hash = 2166136261u + round;
		for (int i = 0; i < object->templLength; i++) hash = (hash ^ object->templ[i]) * 16777619u;
		memcpy(bytes + 4 + round * 4, &hash, 4);
	}
	return giveBytes(bytes, sizeof(bytes), key, size);
}

static int createWithCapture(void **key, int *size) {
	if (!key || !size) return fail(N_ARGUMENT, "output is null");
	NObject *result;
	int rc = capture(&result);
	if (rc < 0) return rc;
	setPending(result);
	return giveRegistrationKey(result, key, size);
}

static int giveResult(NObject *object, void **handle) {
	if (!handle) {
		unref(object);
		return fail(N_ARGUMENT, "result is null");
	}
	*handle = object;
	return N_OK;
}

/* ---- exported: library ---- */

EXPORT void NFaceVerificationClientSetEnableLogging(int value) { logging = value; }
EXPORT int NFaceVerificationClientGetEnableLogging(void) { return logging; }

EXPORT int NFaceVerificationClientGetNativeRevision(int *revision) {
	if (!revision) return fail(N_ARGUMENT, "revision is null");
	*revision = 1;
	return N_OK;
}

EXPORT int NFaceVerificationClientGetNativeRevisionString(char **revision, int *length) {
	return giveText("NFaceVerificationClient stand-in (stubs/engine) 1", revision, length);
}

EXPORT int NFaceVerificationClientInitialize(int flags) {
	(void)flags;
	resetSettings();
	setPending(NULL);
	return N_OK;
}

EXPORT int NFaceVerificationClientUninitialize(void) {
	setPending(NULL);
	return N_OK;
}

EXPORT int NFaceVerificationClientFree(void *pointer) {
	free(pointer);
	return N_OK;
}

EXPORT int NFaceVerificationClientUnrefHandle(void *handle) {
	unref(handle);
	return N_OK;
}

EXPORT int NFaceVerificationClientGetLastErrorMessage(char **message, int *length) {
	return giveText(lastError, message, length);
}

EXPORT int NFaceVerificationClientSetLastError(const char *message, int messageLength, const char *stackTrace, int stackTraceLength) {
	(void)messageLength;
	(void)stackTrace;
	(void)stackTraceLength;
	free(lastError);
	lastError = message ? strdup(message) : NULL;
	return N_OK;
}

EXPORT void *NFaceVerificationClientGetPointer(void *callback) { return callback; }

/* ---- exported: operations ---- */

EXPORT int NFaceVerificationClientStartCreateTemplate(void **key, int *size) { return createWithCapture(key, size); }
EXPORT int NFaceVerificationClientStartCreateTemplateForLegacyMoc(void **key, int *size) { return createWithCapture(key, size); }

EXPORT int NFaceVerificationClientFinishOperation(const void *buffer, int size, void **handle) {
	(void)buffer;
	(void)size;
	pthread_mutex_lock(&lock);
	NObject *result = pending;
	pending = NULL;
	pthread_mutex_unlock(&lock);
	if (!result) return fail(N_INVALID_OPERATION, "no operation to finish");
	return giveResult(result, handle);
}

EXPORT int NFaceVerificationClientVerify(const unsigned char *templ, int size, void **handle) {
	if (!isTemplate(templ, size)) return fail(N_ARGUMENT, "not a stand-in template");
	unsigned char reference[TEMPLATE_SIZE];
	memcpy(reference, templ, TEMPLATE_SIZE);
	NObject *result;
	int rc = capture(&result);
	if (rc < 0) return rc;
	if (result->status == ST_SUCCESS) {
		result->score = matchTemplates(reference, result->templ);
		if (result->score < matchingThreshold) result->status = ST_MATCH_NOT_FOUND;
	}
	return giveResult(result, handle);
}

EXPORT int NFaceVerificationClientVerifyAgainstNTemplate(const unsigned char *templ, int size, const unsigned char *nTempl, int nSize, void **handle) {
	if (!isTemplate(templ, size) || !isTemplate(nTempl, nSize)) return fail(N_ARGUMENT, "not a stand-in template");
	NObject *result = newObject();
	result->score = matchTemplates(templ, nTempl);
	result->status = result->score < matchingThreshold ? ST_MATCH_NOT_FOUND : ST_SUCCESS;
	return giveResult(result, handle);
}

EXPORT int NFaceVerificationClientForce(void) {
	if (busy) forceRequested = 1;
	return N_OK;
}

EXPORT int NFaceVerificationClientCancel(void) {
	if (busy) cancelRequested = 1;
	return N_OK;
}

EXPORT int NFaceVerificationClientFVTemplateToMOCTemplate(const unsigned char *templ, int size, void **moc, int *mocSize) {
	if (!isTemplate(templ, size)) return fail(N_ARGUMENT, "not a stand-in template");
	unsigned char converted[TEMPLATE_SIZE];
	memcpy(converted, templ, TEMPLATE_SIZE);
	memcpy(converted, "SMOC", 4);
	return giveBytes(converted, TEMPLATE_SIZE, moc, mocSize);
}

static int templateFromImage(const unsigned char *image, int imageSize, void **templ, int *size, int keepPending) {
	NObject *object = fromPgm(image, imageSize);
	if (!object) return fail(N_ARGUMENT, "not a binary PGM image");
	analyze(object, NULL);
	if (object->status == ST_FACE_NOT_FOUND) {
		unref(object);
		return fail(N_ERROR, "no face found in the image");
	}
	object->status = ST_SUCCESS;
	createTemplate(object);
	int rc = giveBytes(object->templ, object->templLength, templ, size);
	if (keepPending) setPending(object);
	else unref(object);
	return rc;
}

EXPORT int NFaceVerificationClientStartImportImage(const unsigned char *image, int imageSize, void **templ, int *size) {
	return templateFromImage(image, imageSize, templ, size, 1);
}

static int sameFeatures(const unsigned char *templ, int size, void **out, int *outSize) {
	if (!isTemplate(templ, size)) return fail(N_ARGUMENT, "not a stand-in template");
	unsigned char copy[TEMPLATE_SIZE];
	memcpy(copy, templ, TEMPLATE_SIZE);
	memcpy(copy, "SFVT", 4);
	return giveBytes(copy, TEMPLATE_SIZE, out, outSize);
}

EXPORT int NFaceVerificationClientStartImportOldFVTemplate(const unsigned char *templ, int size, void **out, int *outSize) {
	return sameFeatures(templ, size, out, outSize);
}

EXPORT int NFaceVerificationClientStartImportNTemplate(const unsigned char *templ, int size, void **out, int *outSize) {
	return sameFeatures(templ, size, out, outSize);
}

EXPORT int NFaceVerificationClientStartReextractTemplate(const unsigned char *templ, int size, void **out, int *outSize) {
	return sameFeatures(templ, size, out, outSize);
}

EXPORT int NFaceVerificationClientStartReextractTemplateFromImage(const unsigned char *templ, int size, const unsigned char *image, int imageSize, void **out, int *outSize) {
	if (!isTemplate(templ, size)) return fail(N_ARGUMENT, "not a stand-in template");
	return templateFromImage(image, imageSize, out, outSize, 0);
}

EXPORT int NFaceVerificationClientStartCheckLiveness(void **image, int *size) {
	if (!image || !size) return fail(N_ARGUMENT, "output is null");
	if (livenessMode == MODE_NONE) return fail(N_INVALID_OPERATION, "liveness mode is NONE");
	NObject *result;
	int rc = capture(&result);
	if (rc < 0) return rc;
	if (result->status != ST_SUCCESS) {
		char message[64];
		snprintf(message, sizeof(message), "liveness check ended with status %d", result->status);
		unref(result);
		return fail(N_ERROR, message);
	}
	int pgmSize;
	unsigned char *pgm = toPgm(result, 0, 0, result->width, result->height, &pgmSize);
	*image = pgm;
	*size = pgmSize;
	unref(result);
	return N_OK;
}

/* ---- exported: settings ---- */

#define CHECK_OUT(p) if (!(p)) return fail(N_ARGUMENT, "output is null")
#define GETTER(name, type, variable) \
	EXPORT int NFaceVerificationClientGet##name(type *value) { CHECK_OUT(value); *value = variable; return N_OK; }
#define SETTING(name, type, variable) GETTER(name, type, variable) \
	EXPORT int NFaceVerificationClientSet##name(type value) { variable = value; return N_OK; }

SETTING(CheckIcaoCompliance, int, checkIcao)
SETTING(DisallowMultipleFaces, int, disallowMultipleFaces)
SETTING(EnrollToMMAbis, int, enrollToMMAbis)
SETTING(IcaoWarningFilter, int, icaoFilter)
SETTING(LivenessBlinkTimeout, int, blinkTimeout)
SETTING(LivenessSeparateBlinkHysteresis, float, blinkHysteresis)
SETTING(LivenessSeparateBlinkOcclusion, float, blinkOcclusion)
SETTING(LivenessSeparateBlinkThreshold, float, blinkThreshold)
SETTING(LivenessThreshold, signed char, livenessThreshold)
SETTING(LivenessUsePassiveLiveness, int, usePassiveLiveness)
SETTING(LivenessUseSeparateBlink, int, useSeparateBlink)
SETTING(MatchingThreshold, int, matchingThreshold)
SETTING(PassiveLivenessQualityThreshold, signed char, passiveQuality)
SETTING(PassiveLivenessSensitivityThreshold, signed char, passiveSensitivity)
SETTING(QualityThreshold, signed char, qualityThreshold)
SETTING(Timeout, int, timeoutMs)
SETTING(UseManualCapturing, int, manualCapturing)
GETTER(LivenessMode, int, livenessMode)

EXPORT int NFaceVerificationClientSetLivenessMode(int value) {
	if (value < 0 || value > 6) return fail(N_ARGUMENT, "unknown liveness mode");
	livenessMode = value;
	return N_OK;
}

EXPORT int NFaceVerificationClientGetIcaoWarningExtendedThreshold(int index, signed char *value) {
	CHECK_OUT(value);
	if (index <= 0 || index >= EXT_MAX) return fail(N_ARGUMENT, "unknown ICAO warning");
	*value = extThresholds[index];
	return N_OK;
}

EXPORT int NFaceVerificationClientSetIcaoWarningExtendedThreshold(int index, signed char value) {
	if (index <= 0 || index >= EXT_MAX) return fail(N_ARGUMENT, "unknown ICAO warning");
	extThresholds[index] = value;
	return N_OK;
}

/* The deprecated thresholds are indexed by the warning's single bit. */
EXPORT int NFaceVerificationClientGetIcaoWarningThreshold(int warning, signed char *value) {
	CHECK_OUT(value);
	if (warning <= 0 || (warning & (warning - 1))) return fail(N_ARGUMENT, "unknown ICAO warning");
	*value = icaoThresholds[__builtin_ctz(warning)];
	return N_OK;
}

EXPORT int NFaceVerificationClientSetIcaoWarningThreshold(int warning, signed char value) {
	if (warning <= 0 || (warning & (warning - 1))) return fail(N_ARGUMENT, "unknown ICAO warning");
	icaoThresholds[__builtin_ctz(warning)] = value;
	return N_OK;
}

static const char *actionNames[] = { "keepStill", "blink", "turnWithTargets", 0, 0, "turnLeft", "turnRight", "turnUp", "turnDown", "moveCloser", "moveBack" };

EXPORT int NFaceVerificationClientSetLivenessCustomActionSequence(const char *sequence, int length) {
	(void)length;
	if (!sequence) return fail(N_ARGUMENT, "sequence is null");
	char *text = strdup(sequence);
	int parsed[32], count = 0;
	char *copy = strdup(text), *save = NULL;
	for (char *token = strtok_r(copy, ", ", &save); token; token = strtok_r(NULL, ", ", &save)) {
		int found = -1;
		for (int i = 0; i < (int)(sizeof(actionNames) / sizeof(actionNames[0])); i++)
			if (actionNames[i] && strcmp(actionNames[i], token) == 0) found = i;
		if (found < 0 || count == 32) {
			free(copy);
			free(text);
			return fail(N_ARGUMENT, "unknown liveness action in the sequence");
		}
		parsed[count++] = 1 << found;
	}
	free(copy);
	memcpy(actions, parsed, sizeof(parsed));
	actionCount = count;
	free(customSequence);
	customSequence = text;
	return N_OK;
}

EXPORT int NFaceVerificationClientGetLivenessCustomActionSequence(char **sequence, int *length) {
	return giveText(customSequence, sequence, length);
}

EXPORT int NFaceVerificationClientSetCurrentMMAbisSubjectId(const char *id, int length) {
	(void)length;
	if (!id) return fail(N_ARGUMENT, "subject id is null");
	free(mmabisSubjectId);
	mmabisSubjectId = strdup(id);
	return N_OK;
}

EXPORT int NFaceVerificationClientGetCurrentMMAbisSubjectId(char **id, int *length) {
	return giveText(mmabisSubjectId, id, length);
}

/* ---- exported: cameras ---- */

EXPORT int NFaceVerificationClientSetGetCameraNamesProc(void *proc) { getCameraNamesProc = (GetCameraNamesProc)proc; return N_OK; }
EXPORT int NFaceVerificationClientSetGetFrameProc(void *proc) { getFrameProc = (GetFrameProc)proc; return N_OK; }
EXPORT int NFaceVerificationClientSetStartCapturingProc(void *proc) { startProc = (NameProc)proc; return N_OK; }
EXPORT int NFaceVerificationClientSetStopCapturingProc(void *proc) { stopProc = (NameProc)proc; return N_OK; }

EXPORT int NFaceVerificationClientSetCapturePreviewCallback(void *callback, void *userData) {
	previewCallback = (PreviewCallback)callback;
	previewUserData = userData;
	return N_OK;
}

EXPORT int NFaceVerificationClientUpdateAndroidCameraList(void) {
	if (!getCameraNamesProc) return fail(N_INVALID_OPERATION, "camera names procedure is not set");
	char *names = NULL;
	int count = 0;
	int rc = getCameraNamesProc(&names, &count);
	if (rc < 0) return rc;
	for (int i = 0; i < cameraCount; i++) free(cameras[i]);
	free(cameras);
	cameras = calloc(count > 0 ? count : 1, sizeof(char *));
	const char *name = names;
	for (int i = 0; i < count; i++) {
		cameras[i] = strdup(name);
		name += strlen(name) + 1;
	}
	cameraCount = count;
	currentCamera = count > 0 ? 0 : -1;
	return N_OK;
}

EXPORT int NFaceVerificationClientGetAvailableCameraCount(int *count) {
	CHECK_OUT(count);
	*count = cameraCount;
	return N_OK;
}

EXPORT int NFaceVerificationClientGetAvailableCamera(int number, char **name, int *length) {
	if (number < 0 || number >= cameraCount) return fail(N_ARGUMENT, "camera number out of range");
	return giveText(cameras[number], name, length);
}

EXPORT int NFaceVerificationClientGetCurrentCamera(char **name, int *length) {
	return giveText(currentCamera < 0 ? NULL : cameras[currentCamera], name, length);
}

EXPORT int NFaceVerificationClientSetCurrentCamera(const char *name, int length) {
	(void)length;
	if (!name) return fail(N_ARGUMENT, "camera name is null");
	for (int i = 0; i < cameraCount; i++) {
		if (strcmp(cameras[i], name) == 0) {
			currentCamera = i;
			return N_OK;
		}
	}
	char message[256];
	snprintf(message, sizeof(message), "camera '%.200s' not found", name);
	return fail(N_NOT_FOUND, message);
}

/* ---- exported: previews and results ---- */

#define OBJECT(handle) NObject *object = (NObject *)(handle); if (!object) return fail(N_ARGUMENT, "handle is null")

EXPORT int NFaceVerificationClientCapturePreviewGetIcaoWarnings(void *handle, int *value) {
	OBJECT(handle);
	CHECK_OUT(value);
	*value = 0;
	for (int i = 0; i < object->extCount; i++)
		if (object->ext[i] <= 30) *value |= 1 << (object->ext[i] - 1);
	return N_OK;
}

EXPORT int NFaceVerificationClientCapturePreviewGetIcaoWarningsExtended(void *handle, int **values, int *count) {
	OBJECT(handle);
	CHECK_OUT(values && count);
	*values = NULL;
	*count = object->extCount;
	if (object->extCount) {
		*values = malloc(object->extCount * sizeof(int));
		memcpy(*values, object->ext, object->extCount * sizeof(int));
	}
	return N_OK;
}

EXPORT int NFaceVerificationClientCapturePreviewGetBoundingRect(void *handle, int *x, int *y, int *width, int *height) {
	OBJECT(handle);
	CHECK_OUT(x && y && width && height);
	*x = object->x;
	*y = object->y;
	*width = object->w;
	*height = object->h;
	return N_OK;
}

EXPORT int NFaceVerificationClientCapturePreviewGetStatus(void *handle, int *value) { OBJECT(handle); CHECK_OUT(value); *value = object->status; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetLivenessAction(void *handle, int *value) { OBJECT(handle); CHECK_OUT(value); *value = object->action; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetLivenessScore(void *handle, signed char *value) { OBJECT(handle); CHECK_OUT(value); *value = object->liveness; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetQuality(void *handle, signed char *value) { OBJECT(handle); CHECK_OUT(value); *value = object->quality; return N_OK; }
/* The stand-in does not estimate the head pose. */
EXPORT int NFaceVerificationClientCapturePreviewGetYaw(void *handle, float *value) { OBJECT(handle); CHECK_OUT(value); *value = 0; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetRoll(void *handle, float *value) { OBJECT(handle); CHECK_OUT(value); *value = 0; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetPitch(void *handle, float *value) { OBJECT(handle); CHECK_OUT(value); *value = 0; return N_OK; }
EXPORT int NFaceVerificationClientCapturePreviewGetLivenessTargetYaw(void *handle, float *value) { OBJECT(handle); CHECK_OUT(value); *value = 0; return N_OK; }

static int copyPixels(const uint32_t *argb, int w, int h, int *height, int *width, uint32_t *pixels) {
	CHECK_OUT(height && width);
	*height = argb ? h : 0;
	*width = argb ? w : 0;
	if (pixels && argb) memcpy(pixels, argb, (size_t)w * h * sizeof(uint32_t));
	return N_OK;
}

EXPORT int NFaceVerificationClientCapturePreviewCopyImageToData(void *handle, int *height, int *width, uint32_t *pixels) {
	OBJECT(handle);
	return copyPixels(object->argb, object->width, object->height, height, width, pixels);
}

/* The token image is the grey image of the frame, in the same coordinates as the face box. */
EXPORT int NFaceVerificationClientResultCopyTokenImageToData(void *handle, int *height, int *width, uint32_t *pixels) {
	OBJECT(handle);
	if (!object->grey) return copyPixels(NULL, 0, 0, height, width, pixels);
	NObject token = { .width = object->width, .height = object->height, .grey = object->grey };
	greyToArgb(&token);
	int rc = copyPixels(token.argb, token.width, token.height, height, width, pixels);
	free(token.argb);
	return rc;
}

EXPORT int NFaceVerificationClientResultGetMatchingScore(void *handle, int *score) { OBJECT(handle); CHECK_OUT(score); *score = object->score; return N_OK; }

EXPORT int NFaceVerificationClientResultGetTemplate(void *handle, void **data, int *size) {
	OBJECT(handle);
	return giveBytes(object->templ, object->templLength, data, size);
}

/* The stand-in has no JPEG 2000 encoder: it gives the grey image as binary PGM instead. */
EXPORT int NFaceVerificationClientResultGetImageJpeg2K(void *handle, void **data, int *size) {
	OBJECT(handle);
	CHECK_OUT(data && size);
	*data = NULL;
	*size = 0;
	if (object->grey) *data = toPgm(object, 0, 0, object->width, object->height, size);
	return N_OK;
}

/* PGM as above, of the face box only. */
EXPORT int NFaceVerificationClientResultGetTokenImageJpeg2K(void *handle, void **data, int *size) {
	OBJECT(handle);
	CHECK_OUT(data && size);
	*data = NULL;
	*size = 0;
	if (object->grey && object->w > 0) *data = toPgm(object, object->x, object->y, object->w, object->h, size);
	return N_OK;
}

/* ---- JNI: the Android context ---- */

EXPORT JNIEXPORT jobject JNICALL Java_com_pelnenor_face_verification_client_NFaceVerificationClientJNI_getContext(JNIEnv *env, jclass type) {
	(void)type;
	return context ? (*env)->NewLocalRef(env, context) : NULL;
}

EXPORT JNIEXPORT void JNICALL Java_com_pelnenor_face_verification_client_NFaceVerificationClientJNI_setContext(JNIEnv *env, jclass type, jobject value, jobject assets) {
	(void)type;
	(void)assets;
	if (context) (*env)->DeleteGlobalRef(env, context);
	context = value ? (*env)->NewGlobalRef(env, value) : NULL;
}
