/*
 * Holds SFTP file attributes and converts them to and from the wire layout, in which a 32-bit flag
 * word says which optional fields follow. The ByteBuffer constructor reads the fields in a fixed
 * order (size, uid/gid, permissions, atime/mtime, then extended pairs), and reads each one only if
 * its bit is set. write2Buffer and write2ByteArray write the same order under the same bits, and
 * sizeof predicts how many bytes write2Buffer produces. The setters store a value and switch its
 * bit, so the flag word, not which fields hold data, decides what is serialized.
 */
package com.weltarix.sftp;

import com.weltarix.sftp.server.AutoExpandByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FileAttribute {
	
	/**
	 * Bit values in the flag word; each bit gates one group of fields in parsing, sizing and
	 * writing. The extended bit is the sign bit of the int.
	 */
	private static final int SSH_FILEXFER_ATTR_SIZE = 0x00000001;
	private static final int SSH_FILEXFER_ATTR_UIDGID = 0x00000002;
	private static final int SSH_FILEXFER_ATTR_PERMISSIONS = 0x00000004;
	private static final int SSH_FILEXFER_ATTR_ACMODTIME = 0x00000008;
	private static final int SSH_FILEXFER_ATTR_EXTENDED = 0x80000000;
	
	public static final int IS_HIDDEN = 0x00000008;
	
	/**
	 * Octal owner permission bits in the POSIX mode-bit layout.
	 */
	public static final int S_IRWXU = 0000700;    /* RWX mask for owner */ 
	public static final int S_IRUSR = 0000400;     /* R for owner */ 
	public static final int S_IWUSR = 0000200;     /* W for owner */ 
	public static final int S_IXUSR = 0000100;     /* X for owner */
	
	
	/**
	 * Octal file-type bits for regular files and directories in the POSIX st_mode layout.
	 */
	public static final int S_IFREG = 0100000;
	public static final int S_IFDIR  = 0040000;

	
	/**
	 * Every read and write path tests this word, so a field whose bit is clear is neither parsed
	 * nor sent.
	 */
	private int flags;
	private long size;
	private int uid;
	private int gid;
	private int permissions;
	private int atime;
	private int mtime;
	/**
	 * Count as read from the wire; the write methods use the list size instead, so this field has
	 * no effect on output.
	 */
	private int extendedCount;
	private List<Pair> extendList;
	
	
	
	public FileAttribute(){
		
	}
	/**
	 * Reads from the buffer's current position and leaves it just past the attributes; fields
	 * whose bit is clear keep their zero defaults. A buffer shorter than the flags demand makes
	 * the get calls throw BufferUnderflowException.
	 */
	public FileAttribute(ByteBuffer bf){
		
		flags = bf.getInt();
		if((flags & SSH_FILEXFER_ATTR_SIZE) != 0) {
			size = bf.getLong();
		}
		if((flags & SSH_FILEXFER_ATTR_UIDGID) != 0) {
			uid = bf.getInt();
			gid = bf.getInt();
		}
		if((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
			permissions = bf.getInt();
		}
		if((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			atime = bf.getInt();
			mtime = bf.getInt();
		}
		if((flags & SSH_FILEXFER_ATTR_EXTENDED) != 0) {
			extendedCount = bf.getInt();
			if(extendedCount > 0) {
				// Each pair takes at least 8 bytes (two 4-byte length prefixes), so the initial
				// capacity is capped by what the buffer could still hold: a claimed count of 1000
				// with 40 bytes left allocates room for 5. The loop still runs extendedCount
				// times.
				extendList = new ArrayList<Pair>(Math.min(extendedCount, bf.remaining() / 8));
				for(int i = 0; i < extendedCount; i++) {
					String type = Helper.readString(bf);
					String data = Helper.readString(bf);
					extendList.add( new Pair(type, data));
				}
			}
		}
		
	}
	
	/**
	 * Returns null for an index at or past the end and also when no extended pairs were read or
	 * set.
	 */
	public String getExtendType(int index){
		if(extendList != null && index < extendList.size())
			return extendList.get(index).extendedType;
		else
			return null;
	}
	
	public String getExtendData(int index){
		if(extendList != null && index < extendList.size())
			return extendList.get(index).extendedData;
		else
			return null;
	}
	
	

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size, boolean trunOnflag) {
		this.size = size;
		// Passing false keeps the stored size but clears its bit, so sizeof and the write methods
		// skip it.
		setFlagSize(trunOnflag);
	}

	/**
	 * @return the uid
	 */
	public int getUid() {
		return uid;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(int uid, boolean trunOnflag) {
		this.uid = uid;
		// uid and gid share one bit, so turning it off here also drops gid from the output, and
		// turning it on sends whatever gid holds, zero by default.
		setFlagUidGid(trunOnflag);
	}

	/**
	 * @return the gid
	 */
	public int getGid() {
		return gid;
	}

	/**
	 * @param gid the gid to set
	 */
	public void setGid(int gid, boolean trunOnflag) {
		this.gid = gid;
		setFlagUidGid(trunOnflag);
	}

	/**
	 * @return the permissions
	 */
	public int getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions the permissions to set
	 */
	public void setPermissions(int permissions, boolean trunOnflag) {
		this.permissions = permissions;
		setFlagPerm(trunOnflag);
	}

	/**
	 * @return the atime
	 */
	public int getAtime() {
		return atime;
	}

	/**
	 * @param atime the atime to set
	 */
	public void setAtime(int atime, boolean trunOnflag) {
		this.atime = atime;
		// atime and mtime share one bit and are always written as a pair.
		setFlagAccModTime(trunOnflag);
	}

	/**
	 * @return the mtime
	 */
	public int getMtime() {
		return mtime;
	}

	/**
	 * @param mtime the mtime to set
	 */
	public void setMtime(int mtime, boolean trunOnflag) {
		this.mtime = mtime;
		setFlagAccModTime(trunOnflag);
	}

	/**
	 * @return the number of extended pairs
	 */
	public int getExtendedCount() {
		// Counts the list rather than returning the parsed extendedCount, so it matches what the
		// write methods emit.
		if(extendList == null)
			return 0;
		return extendList.size();
	}


	/**
	 * @return the extendList
	 */
	public List<Pair> getExtendList() {
		// Returns the stored list itself, so changes made through it affect later calls to sizeof
		// and the write methods.
		return extendList;
	}

	/**
	 * @param extendList the extendList to set
	 */
	public void setExtendList(List<Pair> extendList, boolean trunOnflag) {
		this.extendList = extendList;
		setFlagExtend(trunOnflag);
	}
	
	/**
	 * Computes the byte length write2Buffer produces under the current flags: 4 for the flags, 8
	 * for size, 8 for uid and gid, 4 for permissions, 8 for the two times. Extended data adds 4
	 * for the count plus, for each string, 4 and its encoded length. Flags with size and
	 * permissions set give 4 + 8 + 4 = 16.
	 */
	public int sizeof(){
		int size = 4;
		if((flags & SSH_FILEXFER_ATTR_SIZE) != 0) {
			size += 8;
		}
		if((flags & SSH_FILEXFER_ATTR_UIDGID) != 0) {
			size += 8;
		}
		if((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
			size += 4;
		}
		if((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			size += 8;
		}
		if((flags & SSH_FILEXFER_ATTR_EXTENDED) != 0) {
			size +=4;
			if(extendList != null){
				// each string is written with a 4-byte length prefix
				for(Pair p : extendList){
					// Uses the platform default encoding, as Helper.putString(ByteBuffer, String)
					// does, so the counted lengths agree with the bytes written.
					size += 4 + p.getType().getBytes().length;
					size += 4 + p.getData().getBytes().length;
				}
			}
		}
		return size;

	}
	
	/**
	 * Needs sizeof() bytes remaining. The fixed fields throw BufferOverflowException when space
	 * runs out, while Helper.putString writes nothing and returns false for a string that does not
	 * fit.
	 */
	public void write2Buffer(ByteBuffer bf){
		bf.putInt(flags);
		if((flags & SSH_FILEXFER_ATTR_SIZE) != 0) {
			bf.putLong(size);
		}
		if((flags & SSH_FILEXFER_ATTR_UIDGID) != 0) {
			bf.putInt(uid);
			bf.putInt(gid);
		}
		if((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
			bf.putInt(permissions);
		}
		if((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			bf.putInt(atime);
			bf.putInt(mtime);
		}
		if((flags & SSH_FILEXFER_ATTR_EXTENDED) != 0) {
			bf.putInt(getExtendedCount());
			if(extendList != null){
				for(Pair p : extendList){
					Helper.putString(bf, p.getType());
					Helper.putString(bf, p.getData());
				}
			}
		}
	}
	
	/**
	 * Same layout and order as write2Buffer, but written into an AutoExpandByteArray, so no space
	 * check is made here; string encoding is left to its putString.
	 */
	public void write2ByteArray(AutoExpandByteArray ba){
		ba.putInt(flags);
		if((flags & SSH_FILEXFER_ATTR_SIZE) != 0) {
			ba.putLong(size);
		}
		if((flags & SSH_FILEXFER_ATTR_UIDGID) != 0) {
			ba.putInt(uid);
			ba.putInt(gid);
		}
		if((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0) {
			ba.putInt(permissions);
		}
		if((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			ba.putInt(atime);
			ba.putInt(mtime);
		}
		if((flags & SSH_FILEXFER_ATTR_EXTENDED) != 0) {
			ba.putInt(getExtendedCount());
			if(extendList != null){
				for(Pair p : extendList){
					ba.putString(p.getType());
					ba.putString(p.getData());
				}
			}
		}
	}
	
	/**
	 * These checks report only the bit, not whether a value was ever stored.
	 */
	public boolean hasFlagSize(){
		if((flags & SSH_FILEXFER_ATTR_SIZE) != 0)
			return true;
		else
			return false;
	}
	
	public boolean hasFlagUidGid(){
		if((flags & SSH_FILEXFER_ATTR_UIDGID) != 0)
			return true;
		else
			return false;
	}
	
	public boolean hasFlagPerm(){
		if((flags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0)
			return true;
		else
			return false;
	}
	
	public boolean hasFlagAccModTime(){
		if((flags & SSH_FILEXFER_ATTR_ACMODTIME) != 0)
			return true;
		else
			return false;
	}
	
	public boolean hasFlagExtend(){
		if((flags & SSH_FILEXFER_ATTR_EXTENDED) != 0)
			return true;
		else
			return false;
	}
	
	
	

	/**
	 * Turning a bit on ORs it in and turning it off clears it with the complement mask, leaving
	 * other bits untouched. These setters change what is serialized, never the stored values.
	 */
	public void setFlagSize(boolean on) {
		if(on)
			flags |= SSH_FILEXFER_ATTR_SIZE;
		else
			flags &= ~SSH_FILEXFER_ATTR_SIZE;
	}
	public void setFlagUidGid(boolean on) {
		if(on)
			flags |= SSH_FILEXFER_ATTR_UIDGID;
		else
			flags &= ~SSH_FILEXFER_ATTR_UIDGID;
	}
	public void setFlagPerm(boolean on) {
		if(on)
			flags |= SSH_FILEXFER_ATTR_PERMISSIONS;
		else
			flags &= ~SSH_FILEXFER_ATTR_PERMISSIONS;
	}
	public void setFlagAccModTime(boolean on) {
		if(on)
			flags |= SSH_FILEXFER_ATTR_ACMODTIME;
		else
			flags &= ~SSH_FILEXFER_ATTR_ACMODTIME;
	}
	public void setFlagExtend(boolean on) {
		if(on)
			flags |= SSH_FILEXFER_ATTR_EXTENDED;
		else
			flags &= ~SSH_FILEXFER_ATTR_EXTENDED;
	}


	/**
	 * Holds one extended attribute as a type string and a data string. It is a non-static inner
	 * class, so outside code creates it through an instance, as attr.new Pair(type, data).
	 */
	public class Pair{
		private String extendedType;
		private String extendedData;
		public Pair(String type, String data){
			extendedType = type;
			extendedData = data;
		}
		public String getType(){
			return extendedType;
		}
		public String getData(){
			return extendedData;
		}
	}
}
