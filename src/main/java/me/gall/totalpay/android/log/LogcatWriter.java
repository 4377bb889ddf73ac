/*
 * Copies the device's logcat output into two alternating files on external storage from a
 * background thread. start sets the shared volatile running flag and launches a new thread, and
 * stop clears that flag. Each thread writes to one file until it passes 800,000 bytes. It then
 * closes that file, switches to the other one, deletes it and carries on appending there, so two
 * files hold the recent output between them.
 */
package me.gall.totalpay.android.log;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class LogcatWriter {
	
	private volatile boolean running = false;
	private static LogcatWriter instance;
	
	private LogcatWriter() {
		
	}
	
	public static LogcatWriter getInstance() {
		if (instance == null) {
			instance = new LogcatWriter();
		}
		return instance;
	}
	
	/**
	 * Each call starts another thread. One stop clears the flag that all of them read.
	 */
	public void start() {
		running = true;
		new LogcatThread().start();
	}
	
	public void stop() {
		running = false;
	}
	
	class LogcatThread extends Thread {
		private File file;
		private File primaryFile;
		private File secondaryFile;
		
		public LogcatThread() {
			file = null;
		}
		
		/**
		 * The first call picks the primary file, and later calls alternate between the secondary
		 * and primary files.
		 */
		private void switchFile() {
			if (null == file) {
				file = primaryFile;
			} else if (file == secondaryFile) {
				file = primaryFile;
			} else {
				file = secondaryFile;
			}
		}
		
		/**
		 * Reads the child process's private pid field by reflection, then tries a field named id,
		 * and returns -1 if both fail. The result is only printed.
		 */
		private int getProcessId(Process process) {
			int pid = -1;
			try {
				Field field = process.getClass().getDeclaredField("pid");
				field.setAccessible(true);
				pid = field.getInt(process);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Field field = process.getClass().getDeclaredField("id");
					field.setAccessible(true);
					pid = field.getInt(process);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return pid;
		}
		
		private String buildLogPath(String filename) {
			return Environment.getExternalStorageDirectory() + File.separator + "Totalpay" + File.separator + filename;
		}
		
		@Override
		public void run() {
			// Without mounted external storage the thread ends at once and writes nothing.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断sd卡
				primaryFile = new File(buildLogPath("TPLogcat0.log"));
				secondaryFile = new File(buildLogPath("TPLogcat1.log"));
				System.out.println("log started");
				setName("TPLogcat-thread");
				switchFile();
				Process process = null;
				BufferedReader bufferedReader = null;
				BufferedWriter bufferedWriter = null;
				
				try {
					System.out.println("log started 2");
					file.getParentFile().mkdirs();		//创建父目录
					System.out.println("log started 3");
					// After each IOException it waits 500 ms and tries again, so the thread stays
					// here until the file can be created.
					while(!file.exists()) {					//创建文件
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							try {
								sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
					
					String cmd[] = {"logcat", "-v", "threadtime", "2>&1"};
					process = Runtime.getRuntime().exec(cmd);
					int pid = getProcessId(process);
					System.out.println("log started 4 :" + pid);
					bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
					
					String line;							//循环读取logcat  
					// A cleared flag is only noticed after the next line arrives, because readLine
					// blocks.
					while (running && (line = bufferedReader.readLine()) != null) {
						bufferedWriter.write(line);				//写入文件
						bufferedWriter.write("\r\n");			//写入换行符
						// file.length() measures only what has reached the disk, so buffered
						// output can push a file past 800,000 bytes before the switch.
						if (file.length() > 800 * 1000) {		//切换文件
							bufferedWriter.flush();
							bufferedWriter.close();
							switchFile();
							// Deleting before reopening starts the other file empty instead of
							// appending to its old contents.
							file.delete();
							bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())); //重置bufferedreader
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
						}
					}
					System.out.println("log started END");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Destroying the logcat process ends its output whether the loop stopped
					// normally or by exception.
					if(process != null)
						process.destroy();
					
					if(bufferedReader != null)
						try {
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					
					if(bufferedWriter != null)
						try {
							bufferedWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				
			}
		}
	}
}
