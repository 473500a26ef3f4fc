/*
 * Runs two-way audio for a Media session on three threads started from the constructor. One thread
 * captures 16-bit mono mic samples and passes them to AACEncoder on the media's write channel. One
 * reads G.711 mu-law bytes from a receive stream, converts them to 16-bit PCM and writes them into
 * a RingBuffer, and one drains that buffer into an 8 kHz AudioTrack. The recording and playing
 * flags start false, and each is guarded by its own lock and condition, so nothing is captured or
 * played until the start methods set a flag and signal.
 */
package com.taltavik.athome.avs.ui.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.taltavik.athome.avs.util.RingBuffer;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.codec.AACEncoder;
import com.taltavik.rvs.streamer.codec.G711;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("InlinedApi")
public class AudioChannel {
	
	/**
	 * Overwritten to 2048 in the constructor; the value sizes both the capture short buffer and
	 * the receive byte buffer.
	 */
	private int bufferSize = 1024;
	private int audioSource;
	private boolean encoderInitialized = false;
	private volatile boolean running = false;
	
	/**
	 * Id of the current receive stream; 0 means none is open, and both the receive thread and stop
	 * close it only when it is nonzero.
	 */
	private long revStreamId = 0;
	
	private final Lock recordLock = new ReentrantLock();
	private boolean recording = false;
	private final Condition recordLocked = recordLock.newCondition();
	
	private final Lock playLock = new ReentrantLock();
	private boolean playing = false;
	private final Condition playLocked = playLock.newCondition();
	
	private AudioRecord audioRecord = null;
	private AudioTrack audioTrack = null;
	private Thread recordThread;
	private Thread playThread;
	private Thread receiveThread;
	
	private RingBuffer audioBuffer;
	private Media media;
	private Handler handler;
	private int sampleRate;
	
	private long writeChannel;

	public AudioChannel(Media media, Handler handler, int sampleRate) {
		this.media = media;
		this.handler = handler;
		this.sampleRate = sampleRate;
		audioSource = MediaRecorder.AudioSource.MIC;
		writeChannel = media.getAudioWriteChannel();
		bufferSize = 2048;
		audioBuffer = new RingBuffer(10240, 1024);
		// Both inits run before startThreads, and a failed init leaves its field null, which the
		// matching thread reports to the handler before it returns.
		initAudioRecord();
		initAudioTrack();
		startThreads();
	}
	
	private void startThreads(){
		running = true;
		recordThread = new Thread(new Runnable() {
			int counter = 0;
			@Override
			public void run() {
				if(audioRecord == null){
					// Without a recorder, capture never runs, so the encoder that initAudioRecord
					// set up is torn down here.
					handler.sendEmptyMessage(7008);
					if(encoderInitialized){
						AACEncoder.destroy();
						encoderInitialized = false;
					}
					return;
				}
				
				try{
					short[] buffer = new short[bufferSize];
					int read_size = 0;
					while(running){
						if(counter==0){
						}
						counter = (counter+1)%15000;
						// Capture proceeds only while recording is true. While it is false, the
						// recorder is stopped and the thread waits for a signal. The second check
						// under the lock keeps a flag change made just before locking from being
						// missed.
						if(!recording){
							recordLock.lock();
							try{
								if(!recording){
									audioRecord.stop();
									recordLocked.await();
									audioRecord.startRecording();
								}
							}finally{
								recordLock.unlock();
							}
						}
						// read returns the number of samples read or a negative error code; only a
						// positive count reaches the encoder.
						read_size = audioRecord.read(buffer, 0, bufferSize);
						if(read_size > 0){
							AACEncoder.writeAudioData(writeChannel, buffer, read_size);
						}
					}
				}catch(Exception e){
					
				}finally{
					// However the loop ends, including an interrupt from stop waking await, the
					// encoder and the recorder are released here on the capture thread.
					AACEncoder.destroy();
					encoderInitialized = false;
					if(audioRecord != null){
						audioRecord.release();
						audioRecord = null;
					}
				}
				
			}
		} , "AudioCoding");
		recordThread.start();
		
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(audioTrack == null){
					handler.sendEmptyMessage(7009);
					return;
				}
				// The track starts playing before the loop, and because playing starts false, the
				// first pass pauses it and waits.
				audioTrack.play();
				
				try{
					while(running){
						// Playback follows the same rule: audio plays only while playing is
						// true. playLocked is shared with the receive thread, so both wake on
						// signalAll.
						if(!playing){
							playLock.lock();
							try{
								if(!playing){
									audioTrack.pause();
									playLocked.await();
									audioTrack.play();
								}
							}finally{
								playLock.unlock();
							}
						}
						short[] data = audioBuffer.read();
						if(data != null){
							// In stream mode, write blocks until the track accepts the samples,
							// which paces this thread at the 8000 Hz output rate.
							audioTrack.write(data, 0, data.length);
						}
					}
				}catch(Exception e){
				}finally{
					if(audioTrack != null){
						audioTrack.release();
						audioTrack = null;
					}
				}
				
			}
		},"AudioPlaying");
		playThread.start();
		
		receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					byte[] audio = new byte[bufferSize];
					while (running) {
						if(!playing){
							playLock.lock();
							try{
								if(!playing){
									// When playing is false, the current receive stream is closed
									// and its id reset to 0 before waiting.
									if(revStreamId != 0){
										media.closeRevAudioStream(revStreamId);
										revStreamId = 0;
									}
									playLocked.await();
								}
							}finally{
								playLock.unlock();
							}
						}
						int size = media.getRevAudioData(revStreamId, audio);
						if(size > 0){
							// Each mu-law byte expands to one 16-bit sample, so 160 bytes received
							// become a 160-element short array.
							short[] shortBuf = new short[size];
							for(int i=0;i<size;i++){
								shortBuf[i] = (short)G711.ulaw2linear(audio[i]);
							}
							audioBuffer.write(shortBuf, shortBuf.length);
						}else{
							// A size of zero or less means no data yet, and the 5 ms sleep keeps
							// the loop from spinning.
							Thread.sleep(5);
						}
					}
				}catch(Exception e){
				}
			}
		},"AudioRecving");
		receiveThread.start();
	}
	
	private void initAudioRecord(){
		int rate = sampleRate;
		int recordBuffSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a byte count or an error code; on an error the crash reporter
		// gets an exception and audioRecord stays null.
		if(recordBuffSize == AudioRecord.ERROR || recordBuffSize == AudioRecord.ERROR_BAD_VALUE){
			CrashReport.postCatchedException(new Exception("AudioRecord getMinBufferSize fail!"));
			return;
		}
		// Rounds up to a multiple of 4096: a minimum of 1280 becomes (1280/4096 + 1)*4096 = 4096,
		// 5000 becomes 8192, and exact multiples are left as they are.
		if(recordBuffSize % 4096 != 0){
			recordBuffSize = (recordBuffSize/4096 + 1)*4096;
		}
		if(!encoderInitialized){
			// The encoder is set up before the recorder is known to work; if the recorder fails,
			// the capture thread destroys the encoder.
			AACEncoder.init(64000, 1, rate, 16);
			encoderInitialized = true;
		}
		try{
			audioRecord = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffSize);
		}catch(Exception e){
			CrashReport.postCatchedException(e);
			return;
		}
		if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	private void initAudioTrack(){
		// Playback is fixed at 8000 Hz mono 16-bit, whatever sampleRate is used for capture; the
		// local bufferSize below shadows the field.
		int rate = 8000;
		int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if(bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE){
			CrashReport.postCatchedException(new Exception("AudioTrack getMinBufferSize fail!"));
			return;
		}
		try{
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,AudioTrack.MODE_STREAM);
		}catch(Exception e){
			CrashReport.postCatchedException(e);
			return;
		}
		if(audioTrack.getState() != audioTrack.STATE_INITIALIZED){
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	public void startRecording(){
		recordLock.lock();
		// The flag is set under the same lock the capture thread checks it under, so the change
		// lands either before that thread's check or after its await begins, and is never lost in
		// between.
		recording = true;
		recordLocked.signal();
		recordLock.unlock();
	}
	
	public void startPlayback(long revStreamId){
		playLock.lock();
		// The new id and playing are both set under playLock, so the receive thread reads the new
		// id when it wakes; signalAll wakes both the play thread and the receive thread.
		this.revStreamId = revStreamId;
		playing = true;
		playLocked.signalAll();
		playLock.unlock();
	}
	public void stopPlayback(long revStreamId){
		playLock.lock();
		// Clearing playing makes the receive thread close the stream id stored here on its next
		// pass, after which both threads wait.
		playing = false;
		this.revStreamId = revStreamId;
		playLocked.signalAll();
		playLock.unlock();
	}
	public void stopRecording(){
		recordLock.lock();
		recording = false;
		recordLocked.signal();
		recordLock.unlock();
	}
	
	public void stop(){
		// Clearing running first lets each loop exit at its next check, and interrupt wakes
		// threads blocked in await or sleep; the play thread is interrupted but not joined.
		running = false;
		try{
			
			if(recordThread != null){
				recordThread.interrupt();
	            recordThread.join();
				recordThread = null;
			}
			if(receiveThread != null){
				receiveThread.interrupt();
	            receiveThread.join();
				receiveThread = null;
			}
			if(playThread != null){
				playThread.interrupt();
				playThread = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// A stream that is still open, for example when stop comes during playback, is closed here
		// and the id is reset to 0.
		if(revStreamId != 0){
			media.closeRevAudioStream(revStreamId);
		}
		revStreamId = 0;
	}
	
}
