/*
 * Builds Android MediaCodec decoders and an AudioTrack from stored configuration packets.
 * readAudioFormat and readVideoFormat parse the tag and turn its body into codec-specific data,
 * and the createDecoder methods configure and start a decoder from the result. Failures are
 * printed and reported as null rather than thrown.
 */
package com.braderix.mira;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

class MediaUtils {

	public static final String TAG = "MediaUtils";
	
	
	public static MediaFormat readAudioFormat(byte[] specific) {
		MediaFormat format = null;
		IoBuffer in = IoBuffer.wrap(specific);
		AudioTag tag = new AudioTag();
		
		try {
			tag.unpack(in);
			// Sample rate and channel count are fixed values; the tag body goes in unchanged as
			// csd-0.
			format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
			format.setByteBuffer("csd-0", ByteBuffer.wrap(tag.getBody()));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return format;
	}
	
	public static Pair<MediaFormat, Integer> readVideoFormat(byte[] specific) {
		MediaFormat format = null;
		int lengthSize = 0;
		IoBuffer in = IoBuffer.wrap(specific);	
		VideoTag tag = new VideoTag();
		
		try {
			tag.unpack(in);
			in = IoBuffer.wrap(tag.getBody());
			AVCDecoderConfiguration config = new AVCDecoderConfiguration();
			config.unpack(in);
			// The size is a fixed value, not read from the configuration.
			format = MediaFormat.createVideoFormat("video/avc", 480, 360);

			// Byte count of each NAL unit's length prefix, returned to the caller with the format;
			// stays 0 if parsing fails before this line.
			lengthSize = config.getLengthSize();
			
			// SPS and PPS units prefixed with Annex B start codes
			IoBuffer out = IoBuffer.allocate(100);
			// Two SPS entries of 10 bytes each take 2 × (4 + 10) = 28 bytes here.
			for(int i = 0; i < config.getSPS().length; ++i) {
				out.put((byte)0);
				out.put((byte)0);
				out.put((byte)0);
				out.put((byte)1);
				out.put(config.getSPS()[i]);
			}
			// flip sets the limit to the bytes written, so only those go into csd-0.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(out.array(), 0, out.flip().limit()));
			
			out = IoBuffer.allocate(100);
			for(int i = 0; i < config.getPPS().length; ++i) {
				out.put((byte)0);
				out.put((byte)0);
				out.put((byte)0);
				out.put((byte)1);
				out.put(config.getPPS()[i]);
			}
			format.setByteBuffer("csd-1", ByteBuffer.wrap(out.array(), 0, out.flip().limit()));
		} catch(Exception e) {
			e.printStackTrace();
		}

		return new Pair<MediaFormat, Integer>(format, lengthSize);
	}
	
	public static MediaCodec createAudioDecoder(byte[] specific) {
		MediaCodec codec = null;
		
		MediaFormat format = readAudioFormat(specific);
		if(format != null) { 
			try {
				codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
				codec.configure(format, null, null, 0);
				codec.start();
			} catch(Exception e) {
				codec = null;
				e.printStackTrace();
			}
		}

		return codec;
	}
	
	public static Pair<MediaCodec, Integer> createVideoDecoder(Surface surface, byte[] specific) {
		MediaCodec codec = null;
		Pair<MediaFormat, Integer> pair = readVideoFormat(specific);
		
		// With no format the codec stays null, but the length size is still returned.
		if(pair.first != null) {
			try {
				codec = MediaCodec.createDecoderByType("video/avc");
				codec.configure(pair.first, surface, null, 0);
				codec.start();
			} catch(Exception e) {
				codec = null;
				e.printStackTrace();
			}
		}
	
		return new Pair<MediaCodec, Integer>(codec, pair.second);
	}
	
	public static MediaCodec createVideoDecoder(MediaFormat format, Surface surface) {
		MediaCodec codec = null;

		// Unlike the overload above, this one also requires a surface.
		if(format != null && surface != null) { 
			try {
				codec = MediaCodec.createDecoderByType("video/avc");
				codec.configure(format, surface, null, 0);
				codec.start();
			} catch(Exception e) {
				codec = null;
				e.printStackTrace();
			}
		}

		return codec;
	}

	public static AudioTrack createAudioTrack(MediaFormat format) {
		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int channelsConfig = getChannelConfig(channels);
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// Uses the smallest buffer the platform allows for these settings.
		int playBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelsConfig, audioFormat);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
										channelsConfig, audioFormat, playBufferSize,
										AudioTrack.MODE_STREAM);
		return audioTrack;
	}
	
	
	public static long calculateBufferTime(AudioTrack track) {
		int minBufferSize = AudioTrack.getMinBufferSize(track.getSampleRate(),
											track.getChannelConfiguration(),
											track.getAudioFormat());
		// Converts the minimum buffer from bytes to microseconds by dividing by sample rate times
		// channel count times the track's encoding value, which is taken as the bytes per sample.
		return (long)minBufferSize * 1000000L / (track.getSampleRate() * track.getChannelCount() * track.getAudioFormat());
	}

	//========================================================
	//						PRIVATE
	//========================================================
	
	private static int getChannelConfig(int channelCount) {
		switch(channelCount) {
			case 1:
				return AudioFormat.CHANNEL_OUT_MONO;
			case 2:
				return AudioFormat.CHANNEL_OUT_STEREO;
			case 4:
				return AudioFormat.CHANNEL_OUT_QUAD;
			case 6:
				return AudioFormat.CHANNEL_OUT_5POINT1;
			case 8:
				return AudioFormat.CHANNEL_OUT_7POINT1;
			// Counts other than 1, 2, 4, 6 and 8 fall back to the default layout.
			default:
				return AudioFormat.CHANNEL_OUT_DEFAULT;
		}
	}
}
