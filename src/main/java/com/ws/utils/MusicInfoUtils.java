/*
 * Reads song metadata for a file path into a SongInfo. In parseSongInfo the switch on the constant
 * 4 takes the MediaMetadataRetriever branch; the other branches read an ID3v1 tag from the file's
 * last 128 bytes through readId3v1 and Id3v1Tag, or an ID3v2 tag from its start through
 * Id3v2Parser. Id3v2Parser reads a 10-byte TagHeader, walks the Frames after it, keeps those with
 * wanted ids and turns them into a SongInfo. The retriever and the ID3v2 read buffer are static,
 * so all calls share them.
 */
package com.ws.utils;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MusicInfoUtils
{
	private static final String logTag = MusicInfoUtils.class.getSimpleName();
	
	private static final AtomicBoolean inUse = new AtomicBoolean(false);
	
    /**
     * Shared by every parseSongInfo call; each call replaces its data source before extracting.
     */
    private static final MediaMetadataRetriever retriever = new MediaMetadataRetriever();


    public static SongInfo parseSongInfo(final String path)
    {
        // The suffix test needs more than four characters, so null or a bare ".mp3" yields null.
        if(path == null || path.length() <= 4)
            return null;

        // Last four characters, lower-cased so ".MP3" also matches.
        String suffix = path.substring(path.length()-4).toLowerCase(Locale.getDefault());
        try
        {
            SongInfo info = new SongInfo();
            info.path = path;

            Log.i(logTag, "suffix: " + suffix);
            // The constant always selects case 4, so the metadata comes from
            // MediaMetadataRetriever.
            switch (4)
            {
                case 0:
                    return info;

                case 1:
                    // Case 1 returns .mp3 files with only the path set; other files break to the
                    // parsing after the switch.
                    if(suffix.endsWith(".mp3"))
                        return info;
                    break;

                case 2:
                    break;

                case 3:
                    return new Id3v2Parser(path).toSongInfo();

                case 4:
                    // A path the retriever cannot open throws here and ends in the catch below,
                    // giving null; extractMetadata returns null for a missing key, so these fields
                    // can become null instead of empty.
                    retriever.setDataSource(info.path);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;

                default:
                    return null;
            }

            // Reached only after a break: .mp3 files take the ID3v1 block at the end, copying
            // fields only when the TAG marker matched; otherwise info keeps just the path.
            if(suffix.endsWith(".mp3"))
            {
                Id3v1Tag tag = readId3v1(path);
                if(tag != null && tag.valid)
                {
                    info.album = tag.album;
                    info.artist = tag.artist;
                    info.title = tag.title;
                }
                return info;
            }

            return new Id3v2Parser(path).toSongInfo();
        }
        catch (Throwable error)
        {
            Log.w(logTag, "Parse music info failed: " + path);
            error.printStackTrace();
        }

        return null;
    }


    /**
     * Reads the final 128 bytes and wraps them in an Id3v1Tag; a file under 128 bytes fails the
     * seek, and any I/O error is printed and gives null.
     */
    public static Id3v1Tag readId3v1(final String path)
    {
        File file = new File(path);
        try
        {
            RandomAccessFile raf = new RandomAccessFile(file, "r");

            byte[] data = new byte[128];//ID3v1 tag length is 128
            try
            {
                raf.seek(raf.length() - 128);
                raf.read(data);
            }
            finally
            {
                raf.close();
            }

            return new Id3v1Tag(data);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }


	/**
	 * Fixed 128-byte ID3v1 block: "TAG", 30-byte title, artist and album, 4-byte year, 28-byte
	 * comment, then one byte each for reserved, track and genre.
	 */
	public static class Id3v1Tag
	{
        /**
         * Chosen once when the class initializes, from the default locale at that moment; later
         * locale changes have no effect.
         */
        private static String encoding = "GB18030";

        static
        {
            // Locale.equals compares language and country exactly, so zh_TW gives GBK, zh or zh_CN
            // gives GB18030, and zh_HK falls to ISO-8859-1.
            if(Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE))
                encoding = "GBK";

            else if(Locale.getDefault().equals(Locale.CHINESE) || Locale.getDefault().equals(Locale.CHINA))
                encoding = "GB18030";

            else
                encoding = "ISO-8859-1";

            Log.i(logTag, "Current locale: " + Locale.getDefault() + ", IDv1.1 charset: " + encoding);
        }
        private final String tagId = "TAG";

        private String title;
		private String artist;
		private String album;
		private String year;
		private String comment;
		private byte reserved;
		private byte track;
		private byte genre;

        private boolean valid;


        public Id3v1Tag()
        {
            this.title = "";
            this.artist = "";
            this.album = "";
            this.year = "";
            this.comment = "";

            this.valid = false;
        }


        public Id3v1Tag(final byte[] data)
        {
            this.title = "";
            this.artist = "";
            this.album = "";
            this.year = "";
            this.comment = "";

            this.valid = false;

            // The offsets below assume exactly 128 bytes, so any other length is refused.
            if(data.length != 128)
                throw new RuntimeException("Song data length invalid:" + data.length);

            // parse tag id
            String idStr = new String(data, 0, 3);
            // Case-insensitive, so "tag" also counts; without the marker the fields stay empty and
            // valid stays false.
            if(idStr.equalsIgnoreCase(tagId))
                this.valid = true;
            else
            {
                this.valid = false;
                return;
            }

            // parse title, artist, album, year, comments
            try
            {
                // trim strips spaces and the NUL bytes that pad short fields, since both are at or
                // below U+0020.
                this.title = new String(data, 3, 30, encoding).trim();
                this.artist = new String(data, 33, 30, encoding).trim();
                this.album = new String(data, 63, 30, encoding).trim();
                this.year = new String(data, 93, 4, encoding).trim();
                // The comment takes 28 bytes, leaving bytes 125 and 126 for reserved and track as
                // ID3v1.1 lays them out.
                this.comment = new String(data, 97, 28, encoding).trim();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // parse reserved
            this.reserved = data[125];

            // parse track
            this.track = data[126];

            // parse genre
            this.genre = data[127];
        }


        @Override
        public String toString()
        {
            return "ID3v1Parser [TAG=" + tagId + ", title=" + title + ", artist="
                    + artist + ", album=" + album + ", year=" + year
                    + ", comment=" + comment + ", reserved=" + reserved
                    + ", track=" + track + ", genre=" + genre
                    + ", valid=" + valid + "]";
        }
	}


    /**
     * Parses the ID3v2 tag at the start of an .mp3 file into frames, indexed the same as frameIds;
     * the constructor does all the reading.
     */
    public static class Id3v2Parser
    {
        public static class TagHeader
        {
            public byte[] idBytes = new byte[3];
            public String id = "";
            public byte versionMajor;
            public byte versionMinor;
            public byte flags;
            public byte[] sizeBytes = new byte[4];
            public long size = 0;


            public TagHeader(byte[] data, int offset)
            {
                this.idBytes = new byte[3];
                this.id = "";
                this.size = 0;
                this.sizeBytes = new byte[4];

                if (data == null || data.length < 10)
                    return;

                // get id bytes
                for (int i = 0; i < idBytes.length; ++i)
                    idBytes[i] = data[offset++];

                // get id string
                this.id = new String(idBytes);

                // get versionMajor,versionMinor,flags
                this.versionMajor = data[offset++];
                this.versionMinor = data[offset++];
                this.flags = data[offset++];

                // get size: 4bytes, only the low 7 bits of each byte are used
                for (int i = 0; i < sizeBytes.length; ++i)
                {
                    sizeBytes[i] = data[offset++];

                    // Each byte adds 7 bits below the earlier ones. Bytes 00 00 02 01 give 257.
                    this.size <<= 7;
                    this.size |= (sizeBytes[i] & 0x7f);
                }
            }

            public boolean isId3()
            {
                return "ID3".equals(id);
            }
        }

        /**
         * One frame: a 10-byte header of 4-byte id, 4-byte size and 2 flag bytes, followed by size
         * content bytes whose first byte names the text encoding.
         */
        public static class Frame
        {
            public static final String[] encodings = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };

            public byte[] idBytes = new byte[4];
            public String id = "";
            public byte[] sizeBytes = new byte[4];
            public long size = 0;
            public byte[] flagBytes = new byte[2];
            private byte[] data;
            private int offset = 0;
            private int encodingIndex = 1;

            public Frame(byte[] data, int offset)
            {
                this.parse(data, offset);
            }

            public String getCharsetName()
            {
                return encodings[encodingIndex];
            }

            /**
             * May be called again on the same Frame to move it to a new offset; idBytes, sizeBytes
             * and flagBytes are overwritten in place.
             */
            public void parse(byte[] data, int offset)
            {
                this.data = data;
                this.offset = offset;

                if (data == null || data.length < 10)
                    return;

                // read id
                for (int i = 0; i < idBytes.length; ++i)
                    idBytes[i] = this.data[offset++];

                // get id string
                this.id = new String(idBytes);

                // read size
                this.size = 0;
                for (int i = 0; i < sizeBytes.length; ++i)
                {
                    sizeBytes[i] = this.data[offset++];

                    // Plain big-endian bytes. Bytes 00 00 00 0B give 11.
                    this.size <<= 8;
                    this.size |= (sizeBytes[i] & 0x00ff);
                }

                // get flagBytes
                flagBytes[0] = this.data[offset++];
                flagBytes[1] = this.data[offset++];

                // get encoding index
                encodingIndex = 1;
                if (this.data.length < this.offset + 10 + 1)
                    return;

                // here , how to do if not between 0~3?
                if (this.data[this.offset + 10] >= 0 && this.data[this.offset + 10] < Frame.encodings.length)
                    encodingIndex = this.data[this.offset + 10];
            }

            public boolean hasId(String target)
            {
                return this.id.equals(target);
            }

            public String getText()
            {
                // Empty when there is no array, the frame runs past its end, or size is 1 or less,
                // leaving no text after the encoding byte; size 11 decodes 10 bytes starting 11
                // past the frame start.
                if (data == null || data.length < offset + 10 + size || size <= 1)
                    return "";

                try
                {
                    // frame header 10 bytes, encoding 1 byte, frame content
                    return new String(data, offset + 10 + 1, (int) (size - 1), getCharsetName());
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                return "";
            }

            /**
             * Header plus content, the distance to the next frame; size 11 gives 21.
             */
            public long getTotalSize()
            {
                return 10 + size;
            }
        }

        public TagHeader header;

        /**
         * Slot numbers are fixed: toSongInfo reads 0 as artist, 2 as title and 5 as genre; null
         * slots never match, since String.equals(null) is false.
         */
        public static final String[] frameIds = {/* 0 */"TPE1",
                                          /* 1 */null,
                                          /* 2 */"TIT2",
                                          /* 3 */"TIME",
                                          /* 4 */"TYER",
                                          /* 5 */ "TCON",
                                          /* 6 */ null,
                                          /* 7 */ null };

        public final Frame[] frames = new Frame[8];

        /**
         * Static and shared by every parser; each parseFile overwrites it, and Frames keep
         * references to it rather than copies.
         */
        private static final byte[] buffer = new byte[1024 * 128];// 128KB

        public Id3v2Parser(String path)
        {
            parseFile(path);
        }


        /**
         * 解析Header之后的各个Frame，记录需要的Frame；主体循环确保指针一直向后。
         */
        private void parseFrames(byte[] data, int offset)
        {
            if (!header.isId3())
                return;

            int i = 0;

            Frame frame = new Frame(data, offset);
            while (true)
            {
                for (i = 0; i < frameIds.length; i++)
                {
                    if (frame.hasId(frameIds[i]))
                    {
                        frames[i] = frame;
                        break;
                    }
                }

                // getTotalSize is at least 10, so offset always moves forward; a frame at 10 with
                // size 11 puts the next at 31.
                offset += frame.getTotalSize();

                // 是否还有下一个元素
                if (offset + 10 >= data.length || offset + 10 >= this.header.size)
                    break;

                // An unmatched frame object is reused, but after a match a new Frame is made so
                // the stored one is not overwritten.
                if(i == frameIds.length)
                    frame.parse(data, offset);
                else
                    frame = new Frame(data, offset);
            }
        }

        public SongInfo toSongInfo()
        {
            if (!this.header.isId3())
                return null;

            SongInfo si = new SongInfo();
            if (frames[0] != null)
                si.artist = frames[0].getText().trim();
            if (frames[2] != null)
                si.title = frames[2].getText().trim();
            if (frames[5] != null)
                si.genre = frames[5].getText().trim();

            return si;
        }


        /**
         * 文件最前面是10字节是是Header情况，后面的才是Frame
         */
        public void parseFile(String path)
        {
            if(path == null || path.length() < 4)
                return;

            String suffix = path.substring(path.length()-4).toLowerCase(Locale.getDefault());
            if(!suffix.equals(".mp3"))
                return;

            RandomAccessFile raf = null;
            try
            {
                raf = new RandomAccessFile(path, "r");
                raf.seek(0);

                // One read of up to 128KB; frames beyond it are not seen, since parseFrames stops
                // at the buffer end.
                raf.read(buffer);
                header = new TagHeader(buffer, 0);

                parseFrames(buffer, 10);
            }
            catch (Throwable error)
            {
                // Errors are printed and swallowed; header stays unset when the file could not be
                // opened or read.
                error.printStackTrace();
            }
            finally
            {
                try
                {
                    if(raf != null)
                        raf.close();
                }
                catch (IOException error)
                {
                    error.printStackTrace();
                }
            }
        }
    }



    /**
     * Result holder; fields start empty so missing data reads as "", and duration stays 0 in every
     * parser here.
     */
    public static class SongInfo
	{
		public String title;
		public String path;
		public String artist;
		public String album;
		public String genre;
		public long duration;


        public SongInfo()
        {
            this.title = "";
            this.path = "";
            this.artist = "";
            this.album = "";
            this.genre = "";
            this.duration = 0;
        }


		@Override
		public String toString()
		{
            return "JatSongInfo [ title =" + title + ", artist=" + artist + ", album=" + album + " ]";
        }
	}
}
