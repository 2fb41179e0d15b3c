/*
 * Records meter readings while recording is on, keeping a running sum, minimum and maximum, and
 * serializes the whole object to an app-private file. A save happens when the list reaches
 * capacity, when mode/range or recording settings change with samples pending, or when recording
 * ends. Each file name is the three-digit value mode*10+range followed by the start timestamp, and
 * the static helpers list, parse, read back and delete those files. reset() starts a new segment
 * with fresh lists and a new start time, so each saved file holds one segment. Other methods
 * format stored samples for display and for CSV export, using precision from Protocol.
 */
package finest.finestdevice;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

public class Samples implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so an object read back by readFromDiskWithFileName carries no activity.
	 */
	transient private Activity mainActivity;
	private boolean bWriteToFile;	//作業用
	/**
	 * Number of samples a segment holds before addSample saves it and starts a new one.
	 */
	private int listCapacity;
	/**
	 * When true, recording goes on into a new segment after a full one is saved; when false,
	 * recording stops.
	 */
	private boolean bContinuousSaving;	//作業用

	Integer samplingInterval;
	/**
	 * Parallel to sampleList by index: 1 and -1 mark readings shown as O.L. and -O.L., and any
	 * other value means the stored number is printed.
	 */
	ArrayList<Number> sampleList;
	ArrayList<Number> sampleOLList;
	GregorianCalendar startTime;
	Byte mode, range;
	/**
	 * Min and max start at 10000 and -10000 so the first sample replaces both, and sumValue
	 * divided by count() gives the average.
	 */
	Double sumValue, minValue, maxValue; 

	public Samples(Activity activity, int listCapacity, int samplingInterval, boolean bContinuousSaving){
		this.mainActivity = activity;
		this.samplingInterval = samplingInterval;
		this.bContinuousSaving = bContinuousSaving;
		this.listCapacity = listCapacity;
		this.sampleList = new ArrayList<Number>(this.listCapacity);
		this.sampleOLList = new ArrayList<Number>(this.listCapacity);
		this.startTime = null;
		this.bWriteToFile = false;
		// Both stay -1 until setMode assigns real values.
		this.mode = this.range = -1;
		this.sumValue = 0.0;
		this.minValue = 10000.0;
		this.maxValue = -10000.0;
	}

	private void saveToDiskWithFileName(String fileName){
		sampleList.trimToSize();
		sampleOLList.trimToSize();
		// Writes the lists, statistics, start time, mode and range under fileName. A failure is
		// reported by a stack trace and a toast, not thrown to the caller.
		try(FileOutputStream fileOutputStream = mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
			//オブジェクトを直列化する
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)){
			//Objectを書き込む
			objectOutputStream.writeObject(this);
		}catch (Exception e){
			e.printStackTrace();                    
			Toast.makeText(mainActivity, "log not saved", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(mainActivity, "saved log", Toast.LENGTH_SHORT).show();
	}
	
	//ファイル名: mode*10+range(3桁) + yyyy-MM-dd(HH:mm:ss:SSS)
	private String makeFileName(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd(HH:mm:ss:SSS)",Locale.US);  
		String dateStrBySimpleDateFormat = format.format(startTime.getTime()); 
		// Example: mode 1 and range 3 give 13, printed as "013", followed by the formatted start
		// time; the name parsers undo this with /10 and %10, which holds while range stays 0 to 9.
		return String.format(Locale.US, "%03d%s", mode*10+range, dateStrBySimpleDateFormat);
	}
	
	static boolean isCorrectFile(String fileName){
		char ch[];
		// Accepts a name whose first four characters are digits, that is, the three-digit prefix
		// plus the first digit of the year.
		ch = fileName.substring(0, 4).toCharArray();
		for(char c : ch)if(!Character.isDigit(c))return false;
		return true;
	}
	
	//年-月-日 時:分:秒yyyy-mm-dd时分秒
	public String getStartTimeString(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  [HH:mm:ss]",Locale.US);  
		return format.format(startTime.getTime());
	}

	static Samples readFromDiskWithFileName(Activity activity, String fileName){
		Samples sampleData = null;
		// オブジェクトを読み込むためのストリームを開く
		try (FileInputStream fileInputStream = activity.openFileInput(fileName);
			// ObjectInputStreamを作って読み込む
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
			sampleData = (Samples)objectInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sampleData;
	}

	static ArrayList<String> getSampleFileList(Context context){
		ArrayList<String>fileName= new ArrayList<String>();
		File[] files = context.getFilesDir().listFiles();
		for(File f : files){
			String s = f.getName();
			// The export file names are excluded by name, even when they pass the digit check.
			if(Samples.isCorrectFile(s) && !s.equals(ExportView.JPG_FILE_NAME) && !s.equals(ExportView.PNG_FILE_NAME) && !s.equals(ExportView.CSV_FILE_NAME))fileName.add(s);
		}
		return fileName;
	}

	//年-月-日 時:分:秒.ミリ秒yyyy-m-d时分秒
	static String getRecordTimeFromFileName(String fileName){
		// Drops the three-digit mode/range prefix, leaving the timestamp part.
		return fileName.substring(3);
	}

	//ファイルネームからモード
	static String getModeFromFileName(String fileName){
		// Example: prefix "013" gives 13, and 13/10 = 1 is the mode.
		return Protocol.getModeString(Integer.parseInt(fileName.substring(0, 3))/10);
	}

	//ファイルネームからレンジ
	static String getRangeFromFileName(String fileName){
		int mode = Integer.parseInt(fileName.substring(0, 3))/10;
		// Example: prefix "013" gives range 13%10 = 3 together with mode 1.
		return Protocol.getRangeString(Integer.parseInt(fileName.substring(0, 3))%10, mode);
	}

	static void deleteSampleFile(Context context, String fileName){
		context.deleteFile(fileName);
	}

	boolean addSample(Number newValue, Number newOL){
		// While recording is off, the value is dropped and false tells the caller it was not kept.
		if(!bWriteToFile)return false;	//窗口要求暂停写〜》不写，不保存
		// With capacity 100, the 101st call saves the 100 samples and resets; in continuous mode
		// this value becomes the first sample of the new segment, and otherwise recording stops
		// and the value is dropped.
		if(sampleList.size()>=listCapacity){
			saveToDiskWithFileName(makeFileName());
			reset();
			if(!bContinuousSaving){
				bWriteToFile = false;
				return false;
			}
		}
		sampleList.add(newValue);
		sampleOLList.add(newOL);
		double v = newValue.doubleValue();
		sumValue += v; 
		if(minValue > v)minValue = v;
		if(maxValue < v)maxValue = v;
		return true;
	}

	void setMode(int mode, int range){
		// Pending samples are saved under the old mode and range first, because the file name and
		// units come from them.
		if(sampleList.size() > 0 && bWriteToFile)saveToDiskWithFileName(makeFileName());
		this.mode = (byte) mode;
		this.range = (byte) range;
		reset();
	}

	void setRecordingEnv(int samplingInterval, int listCapacity, boolean bContinuousSaving){
		// Pending samples are saved before the interval changes, because it sets the timestamps of
		// their sample times.
		if(sampleList.size() > 0 && bWriteToFile)saveToDiskWithFileName(makeFileName());
		this.samplingInterval = samplingInterval;
		this.listCapacity = listCapacity;
		this.bContinuousSaving = bContinuousSaving;
		reset();
	}

	void startWriteToFile(){
		bWriteToFile = true;
		// Resetting gives the new recording an empty list and a start time of now.
		reset();
	}

	void endWriteToFile(){
		// The flag check keeps a second call from saving again; the current segment is saved
		// whatever its size.
		if(bWriteToFile){
			bWriteToFile =false;
			saveToDiskWithFileName(makeFileName());
		}
	}

	int count(){
		return(sampleList.size());
	}

	//该采样的时间
	String sampleDateStringAtIndex(int index){
		GregorianCalendar cal = (GregorianCalendar)startTime.clone();
		// Sample time is startTime plus index*samplingInterval seconds, for example index 3 at 10
		// s is 30 s after start; the clone leaves startTime unchanged.
		cal.add(GregorianCalendar.SECOND, index*samplingInterval);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  [HH:mm:ss]",Locale.US);  
		return format.format(cal.getTime());
	}
	
	//该采样的值
	String sampleValueStringAtIndex(int index){
		// Width is 4 when precision is 0 or 3 and 5 otherwise, so precision 2 builds "%05.2f" and
		// precision 3 builds "%04.3f".
		String format = "%%0%d.%df";
		int prec = Protocol.getPrecision(range, mode);
		int len = 5;
		if(prec == 0 || prec == 3)len=4;
		format = String.format(format, len,prec);
		int ol = sampleOLList.get(index).intValue();
		// Over-limit flags take precedence over the stored value.
		if(ol == -1)return "-O.L. " + getUnitString();
		else if(ol == 1)return "O.L. " + getUnitString();
		else return String.format(format,sampleList.get(index).floatValue()) + " " + getUnitString();
	}

	ArrayList<Number> getSampleList(){return(sampleList);}
	
	//　単位のテキストを取得（モード0,1は電圧、13,14は電流）
	String getUnitString(){
		// Any mode/range pair not matched below falls through to an empty unit string.
		if(mode == Protocol.K_MODE_AC_VOLTS || mode == Protocol.K_MODE_DC_VOLTS){
			switch(range){
			case Protocol.K_RANGE_MVOLT_400:
				return "mVolts";
			case Protocol.K_RANGE_VOLT_4:
			case Protocol.K_RANGE_VOLT_40:
			case Protocol.K_RANGE_VOLT_400:
			case Protocol.K_RANGE_VOLT_1000:
				return "Volts";
			}
		}
		else if(mode == Protocol.K_MODE_AC_AMPS || mode == Protocol.K_MODE_DC_AMPS){
			switch(range){
			case Protocol.K_RANGE_uAPMS_400:
			case Protocol.K_RANGE_uAPMS_4000:
				return "uAmps";
			case Protocol.K_RANGE_mAPMS_40:
			case Protocol.K_RANGE_mAPMS_400:
				return "mAmps";
			case Protocol.K_RANGE_APMS_4:
			case Protocol.K_RANGE_APMS_40:
			case Protocol.K_RANGE_APMS_400:
			case Protocol.K_RANGE_APMS_1000:
				return "Amps";
			}
		}
		return "";
	}

	private void reset(){
		sumValue = 0.0;
		minValue = 10000.0;
		maxValue = -10000.0;
		// New lists replace the old ones instead of clearing them, so references obtained earlier
		// through getSampleList keep their data.
		sampleList = new ArrayList<Number>(listCapacity);
		sampleOLList = new ArrayList<Number>(listCapacity);
		startTime = new GregorianCalendar();
	}

	//记录间隔　XX sec.    或者　X min. X sec.
	public String getSamplingIntervalString(){
		String str; 
		// Example: 45 gives "45 sec." and 75 gives "1 min. 15 sec.".
		if(samplingInterval < 60){str=String.format(Locale.US, "%d sec.", samplingInterval);}
		else{
			str=String.format(Locale.US, "%d min. %d sec.", samplingInterval/60, samplingInterval%60);
		}
		return str;
	}

	//保存到数据文件
	public void saveCSVValue(Activity activity, File fileDestination)
	{
		//保存先ファイル
		try(FileOutputStream result = new FileOutputStream(fileDestination); 
			PrintWriter printer = new PrintWriter(result)){
			//BOM追加
			result.write(new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf}, 0, 3);
			// Same width and precision rule as sampleValueStringAtIndex, used for the max, average
			// and min lines.
			int prec = Protocol.getPrecision(range, mode);
			int len = 5;
			if(prec == 0 || prec == 3)len=4;
			String format = String.format("%%0%d.%df", len, prec);
			printer.printf("Measured Date: %s\n", getStartTimeString());//日付
			printer.printf("Recording Interval: %s\n", getSamplingIntervalString());//記録間隔
			printer.printf("Mode: %s\n", Protocol.getModeString(mode));//モード
			printer.printf("Range: %s\n", Protocol.getRangeString(range, mode));//レンジ
			//CSV体
			printer.printf("Maximum Value: %s\n", String.format(Locale.US, format, maxValue));//最大値
			printer.printf("Average Value: %s\n", String.format(Locale.US, format, sumValue/count()));//平均値
			printer.printf("Minimum Value: %s\n", String.format(Locale.US, format, minValue));//最小値
			printer.printf(",No.,Value,Unit\n");//見出し
			Iterator<Number> itr = sampleList.iterator(); //イテレータ生成
			int i=0;
			while(itr.hasNext()){
				Number v = itr.next();
				int ol = sampleOLList.get(i).intValue();
				// Every branch advances i, so it stays aligned with sampleOLList; numeric rows use
				// plain %f, not the precision format.
				if(ol == 1)printer.printf(",%d,'O.L.',%s\n", i++, getUnitString());
				else if(ol == -1)printer.printf(",%d,'-O.L.',%s\n", i++, getUnitString());
				else printer.printf(Locale.US, ",%d,%f,%s\n", i++, v, getUnitString());
			}
		}catch(Exception e){
			// Failures are only logged, and the caller gets no result to check.
			e.printStackTrace(); 
		} 
	}
}
