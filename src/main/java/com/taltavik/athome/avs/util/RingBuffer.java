/*
 * Queues 16-bit samples in a fixed circular array. write appends blocks of any length, and read
 * hands them back in chunks of exactly chunkSize. Equal read and write positions mean empty, which
 * is why writes stop short of readPos.
 */
package com.taltavik.athome.avs.util;

//not thread safe
public class RingBuffer {
    private short[] buffer;
    /**
     * read returns this same array every time, so the next successful read overwrites it; copy it
     * if the data must outlive that call.
     */
    private short[] outBuffer;
    private int capacity;
    private int chunkSize;
    private int writePos;
    private int readPos;

    public RingBuffer(int capacity, int chunkSize){
        this.capacity = capacity;
        this.chunkSize = chunkSize;
        buffer = new short[capacity];
        outBuffer = new short[chunkSize];
        writePos = 0;
        readPos = 0;
    }

    public boolean write(short[] data, int length){
        // A write is all or nothing: false means nothing was copied. E.g. capacity 8, readPos 4,
        // writePos 6, length 3: 6+3+1 = 10 > 8, but 10 % 8 = 2 < 4. So two samples go to slots
        // 6–7, one goes to slot 0, and writePos becomes 1.
        if (writePos >= readPos){
            if (writePos + length + 1 <= capacity){
                System.arraycopy(data, 0, buffer, writePos, length);
                writePos += length;
            }else if ( (writePos + length + 1) % capacity < readPos){
                System.arraycopy(data, 0, buffer, writePos, capacity - writePos);
                if ( (length - (capacity - writePos)) > 0){
                    System.arraycopy(data, capacity - writePos, buffer, 0, length - (capacity - writePos));
                }
                writePos = (writePos + length) % capacity;
            }else{
                return false;
            }
        }else{
            if (writePos + length < readPos){
                System.arraycopy(data, 0, buffer, writePos, length);
                writePos += length;
            }
            else return false;
        }
        return true;
    }

    public short[] read(){
        // Returns null when fewer than chunkSize samples are waiting; a partial chunk is never
        // returned.
        if (readPos == writePos){
            return null;
        }else if (readPos < writePos){
            if (readPos + chunkSize <= writePos){
                System.arraycopy(buffer, readPos, outBuffer, 0, chunkSize);
                readPos += chunkSize;
                return outBuffer;
            }else{
                return null;
            }
        }else{
            if (readPos + chunkSize <= capacity){
                System.arraycopy(buffer, readPos, outBuffer, 0, chunkSize);
                readPos = (readPos + chunkSize) % capacity;
                return outBuffer;
            }else if ( (readPos + chunkSize) % capacity <= writePos){
                System.arraycopy(buffer, readPos, outBuffer, 0, capacity - readPos);
                System.arraycopy(buffer, 0, outBuffer, capacity - readPos, chunkSize - (capacity - readPos));
                readPos = (readPos + chunkSize) % capacity;
                return outBuffer;
            }else{
                return null;
            }
        }
    }
}
