// Stand-in for the device's microphone, for Robolectric's ShadowAudioRecord: it plays 16-bit mono
// PCM samples as a microphone in the room hears them. Playing starts at the first read; each
// recorder gets the sample nearest each instant at its own rate, in real time (a read waits until
// its samples have been heard), and silence after the end.
package com.garvorix.eric.audiospectrumanalyzer;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {

    private final short[] samples;
    private final int fileRate;
    private long playStartNanos = -1;
    private final Map<AudioRecord, Source> sources = new WeakHashMap<>();

    public Microphone(short[] samples, int fileRate) {
        this.samples = samples;
        this.fileRate = fileRate;
    }

    // Reads a 16-bit mono PCM WAV file.
    public static Microphone fromWav(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        wav.position(12);
        while (wav.remaining() >= 8) {
            int id = wav.getInt();
            int size = wav.getInt();
            int at = wav.position();
            if (id == 0x20746d66) { // "fmt "
                if (wav.getShort(at) != 1 || wav.getShort(at + 2) != 1 || wav.getShort(at + 14) != 16) {
                    throw new IOException(path + " is not 16-bit mono PCM");
                }
                rate = wav.getInt(at + 4);
            } else if (id == 0x61746164) { // "data"
                short[] data = new short[Math.min(size, wav.remaining()) / 2];
                wav.asShortBuffer().get(data);
                return new Microphone(data, rate);
            }
            wav.position(at + size + (size & 1));
        }
        throw new IOException(path + " has no data");
    }

    // Robolectric asks on every read: each recorder keeps its own source.
    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        Source source = sources.get(record);
        if (source == null) {
            source = new Source(record.getSampleRate());
            sources.put(record, source);
        }
        return source;
    }

    private synchronized long playStart(long now) {
        if (playStartNanos < 0) {
            playStartNanos = now;
        }
        return playStartNanos;
    }

    private class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long startNanos = -1;
        private long delivered;

        Source(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (startNanos < 0) {
                startNanos = System.nanoTime();
            }
            double offsetSeconds = (startNanos - playStart(startNanos)) / 1e9;
            long due = startNanos + (delivered + sizeInShorts) * 1_000_000_000L / rate;
            for (long wait; (wait = due - System.nanoTime()) > 0; ) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            for (int k = 0; k < sizeInShorts; k++) {
                long i = Math.round((offsetSeconds + (delivered + k) / (double) rate) * fileRate);
                audioData[offsetInShorts + k] = i < samples.length ? samples[(int) i] : 0;
            }
            delivered += sizeInShorts;
            return sizeInShorts;
        }
    }
}
