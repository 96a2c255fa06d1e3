package com.lorrero.ijk_plugin;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Serves an asset's bytes to the player. Reads are positional, starting at the descriptor's
 * offset into the file, so no stream position is shared between calls.
 */
public class AssetMediaDataSource implements IMediaDataSource {
    private final AssetFileDescriptor afd;
    private final FileChannel channel;

    public AssetMediaDataSource(AssetFileDescriptor afd) {
        this.afd = afd;
        this.channel = new FileInputStream(afd.getFileDescriptor()).getChannel();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (position >= afd.getLength()) {
            return -1;
        }
        int count = (int) Math.min(size, afd.getLength() - position);
        return channel.read(ByteBuffer.wrap(buffer, offset, count), afd.getStartOffset() + position);
    }

    @Override
    public long getSize() {
        return afd.getLength();
    }

    @Override
    public void close() throws IOException {
        afd.close();
    }
}
