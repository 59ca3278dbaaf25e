/*
 * Serves SFTP requests over a pair of streams: each process() call reads one request into a reused
 * buffer, dispatches on its type byte to a handler, and writes exactly one reply unless the type
 * is rejected with an exception. File and directory handles come from one shared integer pool,
 * with open files kept in fileMap and open directories in dirMap, while listedDirs records which
 * directory listings were already sent. Handlers map requests onto java.io.File and
 * RandomAccessFile operations and answer through the create* helpers with STATUS, HANDLE, DATA,
 * NAME or ATTRS messages. canGoOn() reports whether the last INIT asked for version 3, and
 * closeOpenFiles() releases the files still open when the session ends.
 */
package com.weltarix.sftp.server;

import com.weltarix.sftp.FileAttribute;
import com.weltarix.sftp.Helper;
import com.weltarix.sftp.SFTPMessage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps per-session state, so one instance serves one client connection and its handlers run
 * strictly one after another.
 */
public class SFTPServer {
	private DataInputStream	is;
	private OutputStream	os;
	private boolean			isCompatible	= true;
	/**
	 * Open files by handle; an entry exists only while its RandomAccessFile was opened
	 * successfully.
	 */
	private HashMap<Integer, FileInfo> fileMap = new HashMap<Integer, FileInfo>();
	/**
	 * Open directories by handle; handle numbers never appear in both maps because
	 * generateFileHandle checks both.
	 */
	private HashMap<Integer, File> dirMap = new HashMap<Integer, File>();
	private HashSet<Integer> listedDirs = new HashSet<Integer>();	// dir handles whose whole listing was sent; their next readdir answers EOF
	/**
	 * Its capacity of 62464 bytes also caps how much a single read request returns.
	 */
	private ByteBuffer allocatedBuffer = ByteBuffer.allocate(62464);	//本buffer复用于所有上行消息的接收。消息处理完全串行，所以对allocatedBuffer的操作不需要跨越两次消息！
	
	public SFTPServer(InputStream is,OutputStream os) {
		this.is = new DataInputStream(is);
		// Replies are written through a buffer, so bytes reach the peer only when the stream is
		// flushed.
		this.os = new BufferedOutputStream(os);
	}
	
	/**
	 * Reads one request, routes it by type, and sends the handler's reply; rejected types throw
	 * before anything is sent, so the caller sees the exception instead of a STATUS reply.
	 */
	public void process() throws Exception{
		SFTPMessage msg = new SFTPMessage();
		msg.receive(this.is,this.allocatedBuffer);
		byte type = msg.getType();
		SFTPMessage responseMsg = null;
		switch (type) {
		case 1:		// init
			responseMsg = shakeHand(msg);
			break;
		case 3:		// open
			responseMsg = openFile(msg);
			break;
		case 4:		// close
			responseMsg = closeFile(msg);
			break;
		case 5:		// read
			responseMsg = readFile(msg);
			break;
		case 6:		// write
			responseMsg = writeFile(msg);
			break;
		case 8:		// fstat
			responseMsg = fstat(msg);
			break;
		case 9:		// setstat
			responseMsg = setStat(msg);
			break;
		case 10:	// fsetstat
			responseMsg = fsetStat(msg);
			break;
		case 11:	// opendir
			responseMsg = openDir(msg);
			break;
		case 12:	// readdir
			responseMsg = readDir(msg);
			break;
		case 13:	// remove
			responseMsg = removeFile(msg);
			break;
		case 14:	// mkdir
			responseMsg = mkDir(msg);
			break;
		case 15:	// rmdir
			responseMsg = rmDir(msg);
			break;
		case 16:	// realpath
			throw new Exception("unimpl message type!");
		case 17:	// stat
			responseMsg = stat(msg);
			break;
		case 18:	// rename
			responseMsg = renameFileOrDir(msg);
			break;
		case 19:	// readlink
			throw new Exception("unimpl message type!");
		case 20:	// symlink
			throw new Exception("unimpl message type!");
		// The type byte is signed, so wire type 200 arrives as -56.
		case -56:	// extended (200)
			throw new Exception("unimpl message type!");
		default:
			throw new Exception("invalid message type!");
		}
		responseMsg.send(this.os);
	}
	
	/**
	 * Returns the smallest non-negative number used by neither map; with handles 0, 1 and 3 in use
	 * it returns 2, so closed handles are reused.
	 */
	private int generateFileHandle(){
		int handle = 0;
		while (dirMap.containsKey(handle) || fileMap.containsKey(handle)) {
			handle++;
		}
		return handle;
	}
	
	/**
	 * An INIT packet carries the client version where other requests carry an id, so
	 * getRequestId() yields the version here.
	 */
	private SFTPMessage shakeHand(SFTPMessage requestMsg) {
		int version = requestMsg.getRequestId();
		ByteBuffer bf = ByteBuffer.allocate(0);	// no extensions (the request buffer still holds the init packet)
		if(version != 3){
			this.isCompatible = false;
		}else{
			this.isCompatible = true;
		}
		// The reply always offers version 3, whatever the client asked for; isCompatible tells the
		// caller whether to continue.
		return createVersionMessage(false, 3, bf);
	}

	/**
	 * Reads path, pflags and attributes in wire order, then checks flags in a fixed order:
	 * directory, exclusive create on an existing file, trunc or excl without create, missing file
	 * without create.
	 */
	private SFTPMessage openFile(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String filename = null;
		try {
			filename = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		int pflags = bf.getInt();
		FileAttribute attr = new FileAttribute(bf);
		
		FileInfo fileInfo = new FileInfo(filename, pflags, attr);
		
		File file = fileInfo.getFile();
		if(file.isDirectory()){
			SFTPMessage response = createStatusMessage(requestId, 24, null);
			System.err.println("[Sftp] file is a directory."+filename);
			return response;
		}
		
		// For example, pflags with create but without excl or trunc pass every check and open or
		// create the file.
		if(fileInfo.isCreate()&&fileInfo.isExcl()){
			if(file.exists()){	//文件已存在，直接返回失败
				SFTPMessage response = createStatusMessage(requestId, 11, null);
				System.err.println("[Sftp] file exists already."+filename);
				return response;
			}
		}else if((fileInfo.isTrunc()||fileInfo.isExcl())&&!fileInfo.isCreate()){
			// 当设置了trunc或excl标志却没有设置create标志时，flag是错误的
			SFTPMessage response = createStatusMessage(requestId, 5, null);
			System.err.println("[Sftp] pflags in request msg is wrong."+filename);
			return response;
		}else if(!fileInfo.isCreate() && !file.exists()){ //没有设定create标志，且文件不存在
			SFTPMessage response = createStatusMessage(requestId, 2, null);
			System.err.println("[Sftp] no such file."+filename);
			return response;
		}

		// The RandomAccessFile is opened before a handle is assigned, so a failed open leaves
		// fileMap untouched.
		try {
			fileInfo.createRandomAccessFile();
			if(fileInfo.isCreate() && fileInfo.isTrunc()){ //设置了create标志和trunc标志，清空文件内容
				fileInfo.getRandomFile().setLength(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 3, null);
		}
		
		// The handle is generated before the put, so it is still free when stored.
		int handle = generateFileHandle();
		SFTPMessage response = createHandleMessage(requestId, handle);
		fileMap.put(handle, fileInfo);
		return response;
	}

	/**
	 * Directory handles are checked first; a file handle is removed only when its close succeeds,
	 * so a failing close keeps the entry and answers status 4.
	 */
	private SFTPMessage closeFile(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		int handle = Helper.readHandle(bf);
		int statusCode = 2;
		boolean result = false;
		if( dirMap.remove(handle) != null ){ //正确关闭了dir
			// Clears the listed mark so a later directory that reuses this handle number gets its
			// full listing again.
			listedDirs.remove(handle);
			statusCode = 0;
			return createStatusMessage(requestId, statusCode, null);
		}
		FileInfo info = fileMap.get(handle);
		result = info != null;
		if(result){
			try {
				info.closeRandomAccessFile();
				fileMap.remove(handle);
				statusCode = 0;
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = 4;
			}
		}else{
			statusCode = 2;
		}
		
		return createStatusMessage(requestId, statusCode, null);
	}

	/**
	 * Answers DATA (type 103) whose body is a 4-byte count followed by the bytes read, or status 1
	 * at end of file.
	 */
	private SFTPMessage readFile(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		int handle = Helper.readHandle(bf);
		long offset = bf.getLong();
		int len = bf.getInt();
		int statusCode = 2;
		boolean result = false;
		FileInfo info = fileMap.get(handle);
		result = info != null;
		if(!result){
			statusCode = 2;
			SFTPMessage response = createStatusMessage(requestId, statusCode, null);
			System.err.println("[Sftp] no such file in readFile().");
			return response;
		}else{
			if(len < 0){
				statusCode = 4;
				SFTPMessage response = createStatusMessage(requestId, statusCode, null);
				System.err.println("[Sftp] invalid read length in readFile()."+len);
				return response;
			}
			int count = 0;
			byte[] data;
			RandomAccessFile rdmFile = info.getRandomFile();
			try {
				long remaining = rdmFile.length() - offset;
				// The read length is the least of the request, the buffer capacity and the bytes
				// left, floored at 0: with file length 100, offset 90 and len 32768, readLen is
				// 10; with offset 120, remaining is -20 and readLen becomes 0.
				int readLen = (int)Math.max(0L, Math.min(Math.min(len, allocatedBuffer.capacity()), remaining));
				data = new byte[readLen+4];	//留出4字节位置，放后面的长度。也就是说，data[0,3]用于保存实际读取的字节数！
				rdmFile.seek(offset);
				// A positive request that can read nothing means end of file; a request with len 0
				// instead reads 0 bytes and gets an empty DATA reply.
				if(readLen == 0 && len > 0){
					count = -1;
				}else{
					count = rdmFile.read(data, 4, readLen);
				}
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = 4;
				return createStatusMessage(requestId, statusCode, null);
			}
			if(count == -1){ //已到达文件尾
				result = true;
				statusCode = 1;
				return createStatusMessage(requestId, statusCode, null);
			}else{
				// The wrap limit uses count rather than readLen, so a short read sends only the
				// bytes actually read.
				ByteBuffer buffer = ByteBuffer.wrap(data, 0, count+4);
				// Absolute put leaves position untouched; rewind then makes the body start at the
				// count field.
				buffer.putInt(0, count);
				buffer.rewind();
				return new SFTPMessage((byte)103, requestId, buffer);
			}
		}
	}

	/**
	 * Writes len bytes taken directly from the request buffer's backing array, starting right
	 * after the handle, offset and length fields.
	 */
	private SFTPMessage writeFile(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		int handle = Helper.readHandle(bf);
		long offset = bf.getLong();
		int len = bf.getInt();
		int statusCode = 2;
		boolean result = false;
		FileInfo info = fileMap.get(handle);
		result = info != null;
		if(!result){
			statusCode = 2;
			SFTPMessage response = createStatusMessage(requestId, statusCode, null);
			System.err.println("[Sftp] no such file in writeFile().");
			return response;
		}else{
			RandomAccessFile rdmFile = info.getRandomFile();
			try {
				rdmFile.seek(offset);
				rdmFile.write(bf.array(),bf.position(),len);
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = 4;
				return createStatusMessage(requestId, statusCode, null);
			}
			statusCode = 0;
			return createStatusMessage(requestId, statusCode, null);
		}
	}

	/**
	 * 删除文件。
	 */
	private SFTPMessage removeFile(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String filename = null;
		try {
			filename = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File file = new File(filename);
		// File.delete would also remove an empty directory, so directories are refused here and
		// left to rmDir.
		if(file.isDirectory()){
			SFTPMessage response = createStatusMessage(requestId, 4, null);
			System.err.println("[Sftp] target is a dir."+filename);
			return response;
		}
		SFTPMessage response;
		if(file.delete()){
			response = createStatusMessage(requestId, 0, null);
		}else{
			response = createStatusMessage(requestId, 4, null);
			System.err.println("[Sftp] failed to remove file."+filename);
		}
		return response;
	}
	
	 /**
	  * 重命名文件或目录。
	  */
	private SFTPMessage renameFileOrDir(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String oldPath = null;
		String newPath = null;
		try {
			oldPath = Helper.readString(bf, "UTF-8");
			newPath = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		SFTPMessage response;
		if(oldFile.exists() && !newFile.exists()){
			//找到被改名的文件，关闭其随机读写文件句柄
			Map.Entry<Integer,FileInfo> fileEntry = null;
			boolean isFile = oldFile.isFile();
			if( isFile ){
				Set<java.util.Map.Entry<Integer, FileInfo>> entrySet = fileMap.entrySet();
				for (java.util.Map.Entry<Integer, FileInfo> entry : entrySet) {
					// File.compareTo compares path strings, so a handle opened under a different
					// spelling of the same path is not matched.
					if(entry.getValue().getFile().compareTo(oldFile) == 0){
						fileEntry = entry;
						try {
							entry.getValue().closeRandomAccessFile();
						} catch (IOException e) {
							e.printStackTrace();
							response = createStatusMessage(requestId, 4, null);
							return response;
						}
						break;
					}
				}
			}
			// On success the handle gets a fresh FileInfo at newPath carrying the old pflags and
			// attributes, so the client's handle keeps working.
			if(oldFile.renameTo(newFile)){
				if(isFile && fileEntry != null){
					FileAttribute fileAttr = fileEntry.getValue().getFileAttr();
					int pflags = fileEntry.getValue().getPflags();
					FileInfo finfo = new FileInfo(newPath, pflags, fileAttr);
					try {
						finfo.createRandomAccessFile();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// The rename itself has already happened, yet the reply is status 4 and
						// the handle is dropped.
						fileMap.remove(fileEntry.getKey());	// its file is closed and no longer at the old path
						response = createStatusMessage(requestId, 4, null);
						return response;
					}
					fileEntry.setValue(finfo);
				}
				response = createStatusMessage(requestId, 0, null);
			}else{
				if(fileEntry != null){	// the file stays where it was: reopen it for its handle
					try {
						fileEntry.getValue().createRandomAccessFile();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						fileMap.remove(fileEntry.getKey());
					}
				}
				response = createStatusMessage(requestId, 4, null);
			}
		}else{
			response = createStatusMessage(requestId, 4, null);
			System.err.println("[Sftp] oldfile doesnot exist or newFile exists."+"old:"+oldPath+" new:"+newPath);
		}
		return response;
	}
	
	/**
	 * 新建文件夹，用File.mkdirs()一并创建不存在的父目录。
	 */
	private SFTPMessage mkDir(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String path = null;
		try {
			path = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File dir = new File(path);
		SFTPMessage response;
		if ( !dir.exists() && dir.mkdirs() ) {
			response = createStatusMessage(requestId, 0, null);
		}else{
			response = createStatusMessage(requestId, 11, null);
			System.err.println("[Sftp] dir exists already or failed to mkdir."+path);
		}
		return response;
	}
	
	/**
	 * 删除目录。
	 */
	private SFTPMessage rmDir(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String path = null;
		try {
			path = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File file = new File(path);
		SFTPMessage response;
		if ( file.exists() && file.isDirectory() && file.delete() ) {
			response = createStatusMessage(requestId, 0, null);
		}else{
			response = createStatusMessage(requestId, 4, null);
			System.err.println("[Sftp] dir doesnot exists or dir is a file or failed to remove."+path);
		}
		return response;
	}

	/**
	 * 打开目录, 返回  handle  消息。
	 */
	private SFTPMessage openDir(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		String path = null;
		try {
			path = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File dir = new File(path);
		SFTPMessage response;
		// The handle goes into dirMap only for a readable existing directory; any other case is
		// status 4.
		if ( dir.exists() && dir.isDirectory() && dir.canRead() ){
			int handle = generateFileHandle();
			dirMap.put(handle, dir);
			response = createHandleMessage(requestId, handle);
		}else{
			System.err.println("[Sftp] cannot access dir:" + path);
			response = createStatusMessage(requestId, 4, null);
		}
		return response;
	}
	
	/**
	 * 读取目录, 返回  name  (或 status  )消息。
	 */
	private SFTPMessage readDir(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		int handle = Helper.readHandle(bf);
		
		SFTPMessage response;
		File dir = dirMap.get(handle);
		if ( dir != null && listedDirs.contains(handle) ) {	// listed in full already: end of listing
			response = createStatusMessage(requestId, 1, null);
		}else if ( dir != null ) { 	//从dirMap中读取到dir
			File[] flist = dir.listFiles();	//文件个数必须等到每个文件都确保有效后才能填入
			if( flist != null ){ 
				// Marking happens before the empty check, so an empty directory also answers EOF
				// on the second call.
				listedDirs.add(handle);
				int count = flist.length;
				if(count == 0){
					ByteBuffer nameBuffer = ByteBuffer.allocate(4);
					nameBuffer.putInt(0);
					response = new SFTPMessage((byte)104, requestId, nameBuffer);
					return response;
				}
				AutoExpandByteArray array = new AutoExpandByteArray(12950);
				// The count is a placeholder, overwritten at offset 0 once entries that vanished
				// before fileStat are skipped: 5 names with one deleted gives 4.
				array.putInt(count);
				Charset cs = Charset.forName("UTF-8");
				for(File f: flist){
					FileAttribute attr = fileStat(f);
					if(attr != null){
						array.putString(f.getName(), cs);
						array.putString("");	//longName为空串，只占1个int的长度域
						attr.write2ByteArray(array);
					}else{	//如果失败了，则不加入文件矩阵中
						count -= 1;
					}
				}
				array.putInt(count,0);	//将文件个数存入0位置
				ByteBuffer nameBuffer = ByteBuffer.wrap(array.toByteArray());	//使用数组做buffer，此后不能再写入！否则造成两个buffer的游标不一致问题。 
				response = new SFTPMessage((byte)104, requestId, nameBuffer);
			}else{
				response = createStatusMessage(requestId, 4, null);
				System.err.println("[Sftp]to readDir(),the abstract pathname doesnot denote a directory, or an I/O error occurs."+dir.getAbsolutePath());
			}
		}else{
			//没有dir
			response = createStatusMessage(requestId, 4, null);
			System.err.println("[Sftp] error handle in readDir(). handle:" + handle );
		}
		return response;
	}

	/**
	 * Returns null only for a missing file; otherwise builds attributes from what java.io.File
	 * exposes: times, size, owner read and write bits, and a directory or regular-file type bit.
	 */
	private FileAttribute fileStat(File file) {
		if(!file.exists()){
			System.err.println("[Sftp]file does not exist:"+file.getAbsolutePath());
			return null;
		}
		FileAttribute attr = new FileAttribute();
		long mtime = file.lastModified();
		// Milliseconds become whole seconds cut to int: 5500 ms gives 5.
		attr.setAtime((int)(mtime/1000), true);	//用mtime作文件access时间
		attr.setMtime((int)(mtime/1000), true);	//文件modified时间
		attr.setSize(file.length(), true);
		int perm = 0;
		if(file.canRead()){
			perm |= FileAttribute.S_IRUSR;	//0400
		}
		if(file.canWrite()){
			perm |= FileAttribute.S_IWUSR;	//0200
		}
		if(file.isDirectory()){
			perm |= FileAttribute.S_IFDIR;	//目录
		}else{
			perm |= FileAttribute.S_IFREG;	//普通文件
		}
		attr.setPermissions(perm,true);
		return attr;
	}

	/**
	 * Answers ATTRS (type 105) for the path, or status 2 when it does not exist.
	 */
	private SFTPMessage stat(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();	//这个buffer的游标已经自动定位到了file路径处
		String path = null;
		try {
			path = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File file = new File(path);
		FileAttribute attr = fileStat(file);
		if(attr == null){
			System.err.println("[Sftp] stat(),file:"+path+", attr:null");
			return createStatusMessage(requestId, 2, null);
		}else{
			return createAttrsMessage(requestId, attr);
		}
	}

	/**
	 * Looks the handle up in dirMap then fileMap and stats by path, so a file deleted while still
	 * open answers status 2.
	 */
	private SFTPMessage fstat(SFTPMessage requestMsg) {
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();
		int handle = Helper.readHandle(bf);
		File file = null;
		File dirInfo = dirMap.get(handle);
		if(dirInfo == null){
			FileInfo fileInfo = fileMap.get(handle);
			if(fileInfo == null){
				System.out.println("[Sftp]fstat(), error handle. handle:"+handle);
				return createStatusMessage(requestId, 4, null);
			}else{
				file = fileInfo.getFile();
			}
		}else{
			file = dirInfo;
		}
		
		FileAttribute attr = fileStat(file);
		if(attr == null){
			System.out.println("[Sftp]fstat(), no such file. handle:"+handle+" file:"+file.getAbsolutePath());
			return createStatusMessage(requestId, 2, null);
		}else{
			return createAttrsMessage(requestId, attr);
		}
	}

	/**
	 * Applies the size and modification time from attr; the size is applied only to regular files,
	 * through the caller's open RandomAccessFile or a temporary one opened in rwd mode and closed
	 * in finally.
	 */
	private boolean fileSetStat(File file, FileAttribute attr,RandomAccessFile rndFile){
		if(attr.hasFlagSize()&&file.isFile()){
			boolean needClose = false;
			if(rndFile == null){
				try {
					rndFile = new RandomAccessFile(file, "rwd");
					needClose = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
			}
			try {
				rndFile.setLength(attr.getSize());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}finally{
				if(needClose){
					try {
						rndFile.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false; //此时文件已变更
					}
				}
			}
		}
		attr.hasFlagUidGid();	//不修改文件拥有者、所属组
		if(attr.hasFlagAccModTime()){ //注意：只修改了mtime
			// The wire time is unsigned 32-bit seconds, so the mask keeps it positive: an int of
			// -1 becomes 4294967295 seconds before the multiply to milliseconds.
			long time = attr.getMtime()& 0x00000000FFFFFFFFL;
			file.setLastModified(time*1000);
		}
		attr.hasFlagExtend();	//不修改扩展属性
		return true;
	}
	
	/**
	 * The attributes follow the path in the request, so the path must be read first.
	 */
	private SFTPMessage setStat(SFTPMessage requestMsg){
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();	//这个buffer的游标已经自动定位到了file路径处
		String path = null;
		try {
			path = Helper.readString(bf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return createStatusMessage(requestId, 4, null);
		}
		File file = new File(path);
		if(!file.exists()){
			System.err.println("[Sftp]setStat(), no such file. file:"+path);
			return createStatusMessage(requestId, 2, null);
		}
		FileAttribute attr = new FileAttribute(bf);
		if(fileSetStat(file, attr, null)){
			return createStatusMessage(requestId, 0, null);
		}else{
			System.err.println("[Sftp]setStat(), failed to set stat. file:"+path);
			return createStatusMessage(requestId, 4, null);
		}
	}
	
	private SFTPMessage fsetStat(SFTPMessage requestMsg){
		int requestId = requestMsg.getRequestId();
		ByteBuffer bf = requestMsg.getBuffer();	//这个buffer的游标已经自动定位到了handle
		int handle = Helper.readHandle(bf);
		// Attributes are parsed before the handle lookup, so the buffer is read the same way for
		// every outcome.
		FileAttribute attr = new FileAttribute(bf);	//读取 file attributes
		File dirInfo = dirMap.get(handle);
		if(dirInfo == null){
			FileInfo fileInfo = fileMap.get(handle);
			if(fileInfo == null){
				System.err.println("[Sftp]fsetStat(), error handle. handle:"+handle);
				return createStatusMessage(requestId, 2, null);
			}else{
				File file = fileInfo.getFile();
				RandomAccessFile rndFile = fileInfo.getRandomFile();
				// The open RandomAccessFile is passed in so a size change goes through the
				// handle's own descriptor; the stored attributes are what renameFileOrDir carries
				// to the reopened handle.
				if(fileSetStat(file, attr, rndFile)){
					fileInfo.setFileAttr(attr);
					return createStatusMessage(requestId, 0, null);
				}else{
					System.err.println("[Sftp]fsetStat(), failed to setstat. file:"+file.getAbsolutePath());
					return createStatusMessage(requestId, 4, null);
				}
			}
		}else{
			// A directory is not a regular file, so only the modification time applies.
			if(fileSetStat(dirInfo, attr, null)){
				return createStatusMessage(requestId, 0, null);
			}else{
				System.err.println("[Sftp]fsetStat(), failed to setstat. dir:"+dirInfo.getAbsolutePath());
				return createStatusMessage(requestId, 4, null);
			}
		}
	}
	
	/**
	 * The handle travels as an SFTP string of length 4 holding the int, matching what
	 * Helper.readHandle reads from later requests.
	 */
	private SFTPMessage createHandleMessage(int requestId, int handle) {
		SFTPMessage response = new SFTPMessage(13,(byte)102,requestId);
		response.getBuffer().putInt(4);	//填入handle长度4
		response.getBuffer().putInt(handle);	//填入handle
		return response;
	}
	
	/**
	 * isInit picks INIT (1) or VERSION (2); the version goes where other messages carry the
	 * request id.
	 */
	private SFTPMessage createVersionMessage(boolean isInit, int version, ByteBuffer buffer) {
		byte type;
		if(isInit){
			type = 1;
		}else{
			type = 2;
		}
		return new SFTPMessage(type, version, buffer);
	}
	
	/**本函数用于所有其它（非SSH_FXP_INIT/VERSION/EXTENDED）消息的回复
	 * @param requestId
	 * @param statusCode
	 * @param errMsg	可以为null
	 * @return
	 */
	private SFTPMessage createStatusMessage(int requestId, int statusCode, String errMsg) {
		byte type = 101;
		int len = 0;
		ByteBuffer bf = null;
		if(errMsg!= null){	//有错误信息时
			Charset cs = Charset.forName("UTF-8");
			byte[] b=cs.encode(errMsg).array();
			len = b.length + 8;	//4字节statuscode、string值域、4字节空language域
			bf = ByteBuffer.allocate(len);
			bf.putInt(statusCode);
			bf.put(b);
			bf.putInt(0); //填入language的长度域为0，即是空串
		}else{	//没有err信息时
			len = 8;	//4字节statuscode、4字节为0的长度域
			bf = ByteBuffer.allocate(len);
			bf.putInt(statusCode);
			bf.putInt(0);
		}
		return new SFTPMessage(type, requestId, bf);
	}

	/**
	 * The 100-byte start grows as FileAttribute writes its fields; the body is the attributes
	 * alone.
	 */
	private SFTPMessage createAttrsMessage(int requestId,FileAttribute attr){
		AutoExpandByteArray array = new AutoExpandByteArray(100);
		attr.write2ByteArray(array);
		ByteBuffer resBuffer = ByteBuffer.wrap(array.toByteArray());
		return new SFTPMessage((byte)105, requestId, resBuffer);
	}
	
	/**
	 * Closes the files still open; called when the session ends.
	 */
	public void closeOpenFiles(){
		for (FileInfo info : fileMap.values()) {
			try {
				info.closeRandomAccessFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileMap.clear();
	}
	
	/**
	 * True until an INIT with a version other than 3 arrives, including before any INIT.
	 */
	public boolean canGoOn(){
		return isCompatible;
	}
}
