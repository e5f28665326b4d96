/*
 * Records microphone audio into a GSM-encoded WAV temp file and plays such files back, through one
 * shared instance. record() starts two threads: one reads 16-bit PCM from AudioRecord into a pipe,
 * the other reads the pipe in 640-byte frames. The second thread encodes each frame to 65 bytes
 * through native code, appends it to the file and rewrites the 60-byte header when the pipe ends.
 * play() starts one thread that decodes 65-byte blocks back to PCM for an AudioTrack. record, play
 * and reset each call stop first, so the threads, pipes and current capture serve one capture at a
 * time, and progress reaches the listener in whole seconds.
 */
package de.dalbeto.android.capturing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.commons.io.FileUtils;

public class AudioRecorder {

    private final String LOG_TAG = "CISAudioRecorder";

    /**
     * Created lazily by instance(); every AudioCaptureInfo delegates to this one object.
     */
    private static AudioRecorder _recorderInstance;

    public final int SOURCE = MediaRecorder.AudioSource.MIC;

    /**
     * The block constants below match this rate: 25 blocks × 320 samples = 8000 samples per
     * second.
     */
    private final int SAMPLERATE = 8000;
    private final int PLAYBACK_BUFFER_SIZE = 16000;
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    /**
     * Capacity of the pipe between the two recording threads; at 8000 two-byte samples per second
     * it holds 128000 / 16000 = 8 seconds of PCM before the reader's writes block.
     */
    private final int PIPE_BUFFER = 128000;
    /**
     * Every byte/second conversion in this class assumes audio starts right after exactly this
     * many header bytes, the size writeGsmWavHeader writes.
     */
    private final int GSM_WAVE_HEADER_LENGTH = 60;
    /**
     * One second of audio therefore takes 65 × 25 = 1625 file bytes.
     */
    private final int GSM_BLOCK_SIZE = 65; // bytes
    private final int GSM_SAMPLES_PER_BLOCK = 320; // samples per block
    private final int GSM_BLOCKS_PER_SECOND = 25;

    private PipedOutputStream _recordingPipe;
    private PipedInputStream _encodingPipe;

    /**
     * Set and cleared on caller threads and worker threads and polled in the worker loops, hence
     * volatile.
     */
    private volatile boolean _isRecording = false;
    private volatile boolean _isPlaying = false;

    /**
     * This object may be replaced during execution to indicate which
     * of the capture controls is currently active.
     */
    private AudioCaptureInfo _currentCapture;

    private Thread _recordingThread, _encodingThread, _playbackThread;
    private AudioRecord _recorder;
    private AudioTrack _player;
    private MediaCaptureListener _mediaCaptureListener;

    /**
     * Guards initLib so the native library is loaded at most once.
     */
    private static boolean s_LibGSMLoaded = false;

    private AudioRecorder() {
        // singleton
    }

    public static AudioRecorder instance() {
        if (_recorderInstance == null) {
            _recorderInstance = new AudioRecorder();
        }
        return _recorderInstance;
    }

    public void setMediaCaptureListener(MediaCaptureListener mediaCaptureListener) {
        _mediaCaptureListener = mediaCaptureListener;
    }

    /**
     * Called both on the caller's thread and from the worker threads, so listeners may run off the
     * main thread.
     */
    private void informListener() {
        if (_mediaCaptureListener != null) {
            _mediaCaptureListener.onMediaCaptureEvent(_currentCapture);
        }
    }

    /**
     * JNIEncodeFrame and JNIDecodeFrame can only be resolved after this has loaded the native
     * library.
     */
    public static void initLib() {
        if (!s_LibGSMLoaded) {
            System.loadLibrary("gsm");
            s_LibGSMLoaded = true;
        }
    }

    /**
     * @return true when audio is currently recorded
     */
    public boolean isRecording() {
        return _isRecording;
    }

    public synchronized void record(AudioCaptureInfo cap) {
        // Ends any running recording or playback first, because the threads, pipes and
        // _currentCapture are shared by all captures.
        stop();

        _currentCapture = cap;
        final File tmpFile = new File(_currentCapture.GetTmpFilePath());
        final File dataFile = _currentCapture.GetDataFile();

        // IF TMP FILE DOESNT EXISTS (PREVIOUSLY DELETED), AND DATA FILE EXISTS, THEN COPY IT
        if (!tmpFile.exists() && _currentCapture.GetDataFile().exists()) {
            // The copy makes recording continue on top of the saved data instead of starting
            // empty. If the copy fails, nothing is started and the status is left unchanged.
            try {
                Log.i(LOG_TAG, String.format("copying data file %s to tmp file %s", dataFile.getAbsolutePath(), tmpFile.getAbsolutePath()));
                FileUtils.copyFile(_currentCapture.GetDataFile(), tmpFile);

            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Error copying file %s to temp folder", dataFile.getAbsolutePath()));
                return;
            }
        }

        // Minimum buffer for 8 kHz mono 16-bit input; each read in the recording thread fetches at
        // most this many bytes.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        _recorder = new AudioRecord(SOURCE, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Without an initialized recorder no thread is started; the capture is marked as an error
        // and the listener is told.
        if (_recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            _recorder = null;
            Log.e(LOG_TAG, "Your audio hardware does not support 8kHz 16Bit PCM recording!");
            _currentCapture.SetStatus(MediaCaptureListener.STATUS_ERROR);
            informListener();
            return;
        }

        Log.i(LOG_TAG, "AudioRecording: Start recording");


        _recorder.startRecording();

        _currentCapture.SetStatus(MediaCaptureListener.STATUS_RECORDING);


        _isRecording = true;
        // Decouples the blocking hardware reads from the slower byte-by-byte encoding. The pipe
        // pair must exist before either thread starts.
        _recordingPipe = new PipedOutputStream();
        try {
            _encodingPipe = new PipedInputStream(_recordingPipe, PIPE_BUFFER);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        /*
         * write the recording to the encoding pipe
         */
        Log.i(LOG_TAG, "AudioRecording: Starting recording thread");

        _recordingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] audioBuffer = new byte[bufferSize];

                // Reads continue until _isRecording is cleared by stop, by reaching the maximum
                // length or by a failed encoder; closing the pipe afterwards makes the encoder see
                // EOF.
                while (_isRecording) {
                    // Only positive counts are forwarded; a zero or negative result from read is
                    // skipped and the loop reads again.
                    final int read = _recorder.read(audioBuffer, 0, bufferSize);
                    if (read > 0) {
                        try {
                            _recordingPipe.write(audioBuffer, 0, read);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // The recorder is released before the pipe is closed. Closing the pipe is what
                    // lets the encoder's readByte reach EOF and finish the file.
                    _recorder.stop();
                    _recorder.release();
                    _recorder = null;

                    _recordingPipe.flush();
                    _recordingPipe.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder Thread");

        _recordingThread.start();

        /*
         * read recording from the encoding pipe and write it to a file
         */
        Log.i(LOG_TAG, "AudioRecording: Starting encoding thread");

        _encodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opened read-write so an existing temp file can be resumed as well as a new
                    // one created.
                    final RandomAccessFile file = new RandomAccessFile(tmpFile, "rw");

                    // An empty file first gets a header with zero lengths, so the encoded blocks
                    // start at byte 60.
                    if (file.length() == 0) {

                        // CREATE HEADER
                        file.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file alreayd existed
                        writeGsmWavHeader(file);

                    } else {

                        // CONTINUTE RECORDING OLD FILE

                        final long truncatedLength = calculateGSMFileBytes(_currentCapture.GetPosition());
                        // Resuming drops everything after the stored position. For example,
                        // position 2 truncates the file to 60 + 2 × 1625 = 3310 bytes, so new
                        // audio overwrites from second 2 and the length becomes 2.
                        Log.i(LOG_TAG, String.format("truncating tmp file %s to %d bytes / %d seconds", tmpFile, truncatedLength, _currentCapture.GetPosition()));
                        file.getChannel().truncate(truncatedLength);
                        _currentCapture.SetLength(_currentCapture.GetPosition());

                        Log.i(LOG_TAG, String.format("AudioRecording: continuing File at %d bytes / %d seconds", file.length(), calculateGSMFileSeconds(file.length())));

                        // New blocks are appended at the new end of the file.
                        file.seek(file.length());
                    }

                    informListener();

                    // one block of 16 bit PCM samples
                    final byte[] pcmFrame = new byte[GSM_SAMPLES_PER_BLOCK * 2];
                    final ByteBuffer pcmFrameBuffer = ByteBuffer.wrap(pcmFrame);
                    final byte[] gsmFrame = new byte[GSM_BLOCK_SIZE];

                    // Reading byte by byte reassembles pipe writes of any size into exact 640-byte
                    // frames. The EOFException from readByte is the normal end of a recording.
                    final DataInputStream di = new DataInputStream(_encodingPipe);
                    try {
                        while (true) {
                            pcmFrameBuffer.put(di.readByte());

                            // A full frame of 320 samples × 2 bytes is encoded into one 65-byte
                            // block.
                            if (pcmFrameBuffer.position() == GSM_SAMPLES_PER_BLOCK * 2) {

                                AudioRecorder.JNIEncodeFrame(pcmFrame, gsmFrame);

                                file.write(gsmFrame, 0, GSM_BLOCK_SIZE);

                                ((Buffer) pcmFrameBuffer).clear();

                                // Seconds are whole numbers, so with 25 blocks per second the
                                // value changes every 25th block and the listener is told once per
                                // second.
                                final int currentLength = calculateGSMFileSeconds(file.getFilePointer());

                                if (_currentCapture.GetLength() != currentLength) {

                                    _currentCapture.SetPosition(currentLength);
                                    _currentCapture.SetLength(currentLength);

                                    informListener();

                                    // A maximum of 0 means no limit. With a maximum of 10,
                                    // clearing the flag at second 10 makes the recording thread
                                    // leave its loop and close the pipe, which ends this loop with
                                    // EOF.
                                    final boolean maxTimeReached = _currentCapture.GetMaxLength() != 0 && _currentCapture.GetMaxLength() <= currentLength;
                                    if (maxTimeReached) {
                                        _isRecording = false;
                                    }
                                }
                            }
                        }
                    } catch (EOFException e) {
                        Log.i(LOG_TAG, String.format("AudioRecording: EOF - File at %d bytes / %d seconds", file.length(), calculateGSMFileSeconds(file.length())));

                        // Bytes of a partial frame still in the buffer are never encoded, so the
                        // final length counts whole blocks only.
                        _currentCapture.SetPosition(calculateGSMFileSeconds(file.length()));
                        _currentCapture.SetLength(_currentCapture.GetPosition());

                        // The header is rewritten now that the file size is final, because every
                        // length field it holds is derived from that size.
                        writeGsmWavHeader(file);

                        file.close();

                        _currentCapture.SetStatus(MediaCaptureListener.STATUS_IDLE);

                        informListener();
                    } finally {
                        file.close();
                    }

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    encodingFailed();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    encodingFailed();
                }
            }
        }, "AudioEncoder Thread");

        _encodingThread.start();
    }

    public synchronized void play(AudioCaptureInfo cap) {
        // Any recording is ended first, which finishes the temp file's header before it is read.
        stop();

        _currentCapture = cap;
        final File tmpFile = new File(_currentCapture.GetTmpFilePath());
        final File dataFile = _currentCapture.GetDataFile();

        // IF TMP FILE DOESNT EXISTS (PREVIOUSLY DELETED), AND DATA FILE EXISTS, THEN COPY IT
        if (!tmpFile.exists() && _currentCapture.GetDataFile().exists()) {
            try {
                Log.i(LOG_TAG, String.format("copying data file %s to tmp file %s", dataFile.getAbsolutePath(), tmpFile.getAbsolutePath()));
                FileUtils.copyFile(_currentCapture.GetDataFile(), tmpFile);
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Error copying file %s to temp folder", dataFile.getAbsolutePath()));
                return;
            }
        }

        // The length comes from the temp file size: 60 + 5 × 1625 = 8185 bytes gives 5 seconds,
        // and a missing file has size 0 and gives 0.
        _currentCapture.SetLength(calculateGSMFileSeconds(tmpFile.length()));

        // A position at or past the end, including any position on an empty or missing file,
        // reports idle without starting a thread.
        if (_currentCapture.GetPosition() >= _currentCapture.GetLength()) {
            Log.e(LOG_TAG, "Position is behind end of file");
            _currentCapture.SetStatus(MediaCaptureListener.STATUS_IDLE);
            informListener();
            return;
        }

        Log.i(LOG_TAG, "AudioRecording: Start playback");

        _isPlaying = true;
        _currentCapture.SetStatus(MediaCaptureListener.STATUS_PLAYING);

        informListener();

        // The track buffer holds at least one decoded frame of 640 bytes, so each write fits.
        final int audioTrackBufferSize = Math.max(GSM_SAMPLES_PER_BLOCK * 2, AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));

        _player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioTrackBufferSize, AudioTrack.MODE_STREAM);

        _player.play();

        Log.i(LOG_TAG, "AudioRecording: Starting playback thread");

        _playbackThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final RandomAccessFile file = new RandomAccessFile(tmpFile, "r");

                    if (file.length() == 0) {
                        Log.e(LOG_TAG, String.format("File %s is empty", tmpFile.getAbsolutePath()));
                        return;
                    }

                    /**
                     * skip the header and the seconds before the start position
                     */
                    Log.i(LOG_TAG, String.format("AudioRecording: starting playback at %d bytes / %d seconds",
                            calculateGSMFileBytes(_currentCapture.GetPosition()), _currentCapture.GetPosition()));

                    // Skips the header plus 1625 bytes per second of start position, so reading
                    // starts on a block boundary; position 3 skips 60 + 4875 = 4935 bytes.
                    file.skipBytes((int) calculateGSMFileBytes(_currentCapture.GetPosition()));

                    final byte[] gsmFrame = new byte[GSM_BLOCK_SIZE];
                    final ByteBuffer gsmBuffer = ByteBuffer.wrap(gsmFrame);
                    final byte[] pcmFrame = new byte[GSM_SAMPLES_PER_BLOCK * 2];
                    try {
                        while (_isPlaying) {
                            // Bytes are gathered into 65-byte blocks; stop clears _isPlaying,
                            // which ends the loop after the current byte.
                            gsmBuffer.put(file.readByte());

                            if (gsmBuffer.position() == GSM_BLOCK_SIZE) {
                                AudioRecorder.JNIDecodeFrame(gsmFrame, pcmFrame);
                                _player.write(pcmFrame, 0, GSM_SAMPLES_PER_BLOCK * 2);

                                // The position advances in whole seconds from the file pointer,
                                // and the listener is told only when the second changes.
                                final int currentLength = calculateGSMFileSeconds(file.getFilePointer());

                                if (_currentCapture.GetPosition() != currentLength) {
                                    _currentCapture.SetPosition(currentLength);
                                    informListener();
                                }

                                ((Buffer) gsmBuffer).clear();
                            }
                        }
                    } catch (EOFException e) {
                        Log.i(LOG_TAG, String.format("AudioRecording: EOF - File at %d bytes / %d seconds", file.length(), calculateGSMFileSeconds(file.length())));
                        // At the end the position is set to the total length, so a later play from
                        // this position reports idle until the position is changed.
                        _currentCapture.SetPosition(calculateGSMFileSeconds(file.length()));
                    }

                    file.close();

                    // The track is stopped and released on this thread once the whole file has
                    // been read.
                    _player.stop();
                    _player.flush();
                    _player.release();
                    _player = null;

                    _currentCapture.SetStatus(MediaCaptureListener.STATUS_IDLE);

                    informListener();

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    // a playback that ended on an error still stops and releases its track
                    if (_player != null) {
                        _player.stop();
                        _player.release();
                        _player = null;
                    }
                }
            }
        });

        _playbackThread.start();
    }

    public synchronized void reset(AudioCaptureInfo cap) {
        stop();

        _currentCapture = cap;
        // Clears length and position and deletes the temp file. A later record or play copies the
        // data file to the temp path again if the data file exists.
        _currentCapture.SetLength(0);
        _currentCapture.SetPosition(0);
        _currentCapture.SetStatus(MediaCaptureListener.STATUS_IDLE);

        File f = new File(_currentCapture.GetTmpFilePath());

        if (f.exists()) {
            FileUtils.deleteQuietly(f);
        }

        informListener();
    }

    public synchronized void stop() {
        // A recording counts as running while the flag is set or while the encoder thread is still
        // alive, so an encoder still finishing after a max-length stop is waited for too.
        if (_isRecording || (_encodingThread != null && _encodingThread.isAlive())) {
            _isRecording = false;
            if (_recordingThread != null) {
                try {
                    Log.i(LOG_TAG, "AudioRecording: Waiting for recording thread to end...");
                    // The recording thread is joined first because it closes the pipe; only then
                    // can the encoder reach EOF and end.
                    _recordingThread.join();
                    Log.i(LOG_TAG, "AudioRecording: Recording thread ended.");
                    Log.i(LOG_TAG, "AudioRecording: Waiting for encoding thread to end...");
                    _encodingThread.join();
                    Log.i(LOG_TAG, "AudioRecording: Encoding thread ended.");

                    _currentCapture.SetStatus(MediaCaptureListener.STATUS_IDLE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    _currentCapture.SetStatus(MediaCaptureListener.STATUS_ERROR);
                }

                informListener();
            }
        }
        // Clearing the flag ends the playback loop; joining waits until the thread has stopped and
        // released the track.
        if (_isPlaying) {
            _isPlaying = false;
            try {
                Log.i(LOG_TAG, "AudioRecording: Waiting for playback thread to end...");
                _playbackThread.join();
                Log.i(LOG_TAG, "AudioRecording: Playback thread ended.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An encoder that fails ends the recording as an error: the reader stops on the cleared flag,
     * and a write waiting on the full pipe fails once its read end is closed.
     */
    private void encodingFailed() {
        _isRecording = false;
        try {
            _encodingPipe.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _currentCapture.SetStatus(MediaCaptureListener.STATUS_ERROR);
        informListener();
    }

    public int calculateGSMFileSeconds(long fileSize) {
        // Integer division gives whole seconds: 3310 bytes gives 2 and 3309 gives 1. Sizes below
        // the header give 0 because Java division truncates toward zero.
        return (int) (fileSize - GSM_WAVE_HEADER_LENGTH) / (GSM_BLOCK_SIZE * GSM_BLOCKS_PER_SECOND);
    }

    private void writeGsmWavHeader(RandomAccessFile file) throws IOException {

        // Every size field comes from the current file length, so the header is only accurate when
        // written after the last block. For example, 60 + 1625 bytes gives a data length of 1625,
        // a RIFF size of 1677 and 25 × 320 = 8000 samples.
        final int totalFileSize = (int) Math.max(file.length(), 0);
        final int totalDataLen = Math.max(totalFileSize - GSM_WAVE_HEADER_LENGTH, 0);
        final int riffSize = Math.max(totalFileSize - 8, 0);
        final int samples = totalDataLen / GSM_BLOCK_SIZE * GSM_SAMPLES_PER_BLOCK;
        final byte[] header = new byte[GSM_WAVE_HEADER_LENGTH];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (riffSize & 0xff);
        header[5] = (byte) ((riffSize >> 8) & 0xff);
        header[6] = (byte) ((riffSize >> 16) & 0xff);
        header[7] = (byte) ((riffSize >> 24) & 0xff);
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 0x14; // chunk Size
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 0x31; // format code: GSM 0x0031
        header[21] = 0;
        header[22] = 1; // channel
        header[23] = 0;
        header[24] = (byte) 0x40; // long samplerate
        header[25] = (byte) 0x1F;
        header[26] = 0;
        header[27] = 0;
        header[28] = 0x59; // byte rate
        header[29] = 0x06;
        header[30] = 0x00;
        header[31] = 0x00;
        header[32] = 0x41; // block size
        header[33] = 0;
        header[34] = 0x00;
        header[35] = 0;
        header[36] = 2; // extra size
        header[37] = 0;
        header[38] = 0x40; // frameLength
        header[39] = 1;
        // fact
        header[40] = 'f';
        header[41] = 'a';
        header[42] = 'c';
        header[43] = 't';
        header[44] = 0x04; // chunk size
        header[45] = 0;
        header[46] = 0;
        header[47] = 0;
        header[48] = (byte) (samples & 0xff); // samples
        header[49] = (byte) ((samples >> 8) & 0xff); // sample
        header[50] = (byte) ((samples >> 16) & 0xff); // sample
        header[51] = (byte) ((samples >> 24) & 0xff); // sample
        // data
        header[52] = 'd';
        header[53] = 'a';
        header[54] = 't';
        header[55] = 'a';
        header[56] = (byte) (totalDataLen & 0xff);
        header[57] = (byte) ((totalDataLen >> 8) & 0xff);
        header[58] = (byte) ((totalDataLen >> 16) & 0xff);
        header[59] = (byte) ((totalDataLen >> 24) & 0xff);

        // write the wav file per the wav file format
        file.seek(0); // write header
        // On a new file this leaves the pointer at byte 60, where the first encoded block is then
        // written.
        file.write(header, 0, GSM_WAVE_HEADER_LENGTH);
    }

    /**
     * Encodes one frame of 640 bytes of audio data to a gsm frame of 65 bytes
     */
    private static native void JNIEncodeFrame(byte[] pcmFrame, byte[] encodedFrame);

    /**
     * Decodes one frame of 65 bytes to a result frame of 640 bytes
     */
    private static native void JNIDecodeFrame(byte[] gsmFrame, byte[] decodedFrame);

    /**
     * Inverse of calculateGSMFileSeconds for whole seconds: 3 seconds gives 60 + 3 × 1625 = 4935
     * bytes.
     */
    public long calculateGSMFileBytes(long seconds) {
        return GSM_WAVE_HEADER_LENGTH + (seconds * GSM_BLOCK_SIZE * GSM_BLOCKS_PER_SECOND);
    }
}
