/*
 * Records the state of one file opened by an SFTP open request. The constructor decodes the pflags
 * bitmask into separate booleans and derives the RandomAccessFile mode from them. The actual file
 * stream is opened later, on demand, by createRandomAccessFile, and closeRandomAccessFile releases
 * it. Callers must open the stream before getRandomFile returns a usable stream.
 */
package com.weltarix.sftp.server;

import com.weltarix.sftp.FileAttribute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Used to save info for a open file.
 */
public class FileInfo
{
    // flags received using open
    public static final int SSH_FXF_READ = 0x00000001;
    public static final int SSH_FXF_WRITE = 0x00000002;
    public static final int SSH_FXF_APPEND = 0x00000004;
    public static final int SSH_FXF_CREAT = 0x00000008;
    public static final int SSH_FXF_TRUNC = 0x00000010;
    public static final int SSH_FXF_EXCL = 0x00000020;

    private String path;// accurate file path
    private FileAttribute fileAttr;// file attributes
    private File file;// file to be operated
    private RandomAccessFile randomFile;// file io for random access

    /**
     * Stays empty when pflags carries neither READ nor WRITE, and RandomAccessFile accepts only
     * modes such as r or rw.
     */
    private String accessMode = "";// file access mode using RandomAccessFile,items: r | rw

    private int pflags;// flags when opening a file
    private boolean read;// flag SSH_FXF_READ
    private boolean write;// flag SSH_FXF_WRITE
    private boolean append;// flag SSH_FXF_APPEND
    private boolean create;// flag SSH_FXF_CREAT
    private boolean trunc;// flag SSH_FXF_TRUNC
    private boolean excl;// flag SSH_FXF_EXCL

    public FileInfo(String path, int pflags, FileAttribute fileAttr)
    {
        this.path = path;
        this.pflags = pflags;
        this.fileAttr = fileAttr;
        this.file = new File(path);

        // analyze pflags
        this.pflags = pflags;
        if((this.pflags & SSH_FXF_READ) != 0)
            this.read = true;
        if((this.pflags & SSH_FXF_WRITE) != 0)
            this.write = true;
        if((this.pflags & SSH_FXF_APPEND) != 0)
            this.append = true;
        if((this.pflags & SSH_FXF_CREAT) != 0)
            this.create = true;
        if((this.pflags & SSH_FXF_TRUNC) != 0)
            this.trunc = true;
        if((this.pflags & SSH_FXF_EXCL) != 0)
            this.excl = true;
        // Only the write bit decides read-write access. For example, pflags 0x01 gives "r", while
        // 0x03 (READ|WRITE) or 0x0A (WRITE|CREAT) gives "rw". APPEND, CREAT, TRUNC and EXCL only
        // set their booleans here and do not change the mode.
        if(this.read && !this.write)
        {
            this.accessMode = "r";
        }
        else if(this.write)
        {
            this.accessMode = "rw";
        }
    }

    /**
     * Opens the stream at most once per FileInfo, so repeated calls keep the existing stream. In
     * "r" mode a missing file raises FileNotFoundException.
     */
    public void createRandomAccessFile() throws FileNotFoundException
    {
        if(this.randomFile == null)
        {
            this.randomFile = new RandomAccessFile(this.file, this.accessMode);
        }
    }

    /**
     * Resetting the field to null lets createRandomAccessFile open the file again and makes a
     * second close do nothing.
     */
    public void closeRandomAccessFile() throws IOException
    {
        if(this.randomFile != null)
        {
            this.randomFile.close();
            this.randomFile = null;
        }
    }

    public String getPath()
    {
        return path;
    }

    public FileAttribute getFileAttr()
    {
        return fileAttr;
    }

    public void setFileAttr(FileAttribute fileAttr)
    {
        this.fileAttr = fileAttr;
    }

    public File getFile()
    {
        return file;
    }

    public int getPflags()
    {
        return pflags;
    }

    public boolean isRead()
    {
        return read;
    }

    public boolean isWrite()
    {
        return write;
    }

    public boolean isAppend()
    {
        return append;
    }

    public boolean isCreate()
    {
        return create;
    }

    public boolean isTrunc()
    {
        return trunc;
    }

    public boolean isExcl()
    {
        return excl;
    }

    /**
     * Returns null until createRandomAccessFile succeeds, and again after closeRandomAccessFile.
     */
    public RandomAccessFile getRandomFile()
    {
        return randomFile;
    }
}
