/*
 * Holds display data for one app or process (name, package, icon, pid, size and two flags) and
 * keeps a formatted size string in step with the size. It orders instances so that sorting puts
 * the largest size first.
 */
package com.pelnemex.totalrambooster;

import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;

public class PackInfotask implements Comparable<PackInfotask>
{
	private String appName = "";
	private String packageName="";
	private Drawable appIcon = null;
	private int pid=0;
	private long size=0;
	private String sizeUnit;
	private int istask=0;
	private boolean white=false;
	
	/**
	 * The constructor fixes this to exactly two fraction digits before it calls setSize. Field
	 * initializers run before the constructor body, so the formatter exists by then.
	 */
	DecimalFormat df=new DecimalFormat();
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public Drawable getAppIcon()
	{
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon)
	{
		this.appIcon = appIcon;
	}
	
	public PackInfotask(String appName, String packageName,Drawable appIcon,int Pid, long Size, int isTask, boolean White) 
	{
		super();
		this.appName = appName;
		this.packageName = packageName;
		this.appIcon = appIcon;
		this.pid=Pid;
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		this.setSize(Size);
		this.setIstask(isTask);
		this.white=White;
	}

	public int getPid()
	{
		return pid;
	}

	public void setPid(int pid)
	{
		this.pid = pid;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * The argument is multiplied by 1024 and stored, and the unit is chosen from the original
	 * value. For example, setSize(2048) stores 2097152, and because 2048 is at least 1024 the
	 * label becomes 2097152/1048576 = "2.00 MB". setSize(500) gives "500.00 KB". The three
	 * branches together cover every value, so the "0 KB" placeholder is always replaced.
	 */
	public void setSize(long size)
	{
		long ctmp=1;
		long l=size;
		l=l*1024;
		this.size = l;
		this.setSizeUnit("0 KB");
		ctmp=l/1024;
		if (ctmp<1024)
			this.setSizeUnit(df.format((float)l/1024)+" KB");
		else if (ctmp>=1024 && ctmp<1048576)
			this.setSizeUnit(df.format((float)l/1048576)+" MB");
		else if (ctmp>=1048576)
			this.setSizeUnit(df.format((float)l/1073741824)+" GB");
	}

	public int isIstask()
	{
		return istask;
	}

	public void setIstask(int istask)
	{
		this.istask = istask;
	}

	public String getSizeUnit()
	{
		return sizeUnit;
	}

	public void setSizeUnit(String sizeUnit)
	{
		this.sizeUnit = sizeUnit;
	}

    /**
     * Returns -1 when the first value is larger, which reverses natural order. A sort of
     * PackInfotask objects therefore lists the biggest sizes first.
     */
    public int comparelong(long o1, long o2) {
    	return o1 > o2 ?  -1: (o1 == o2 ? 0 : 1);	 
     }
    
	@Override
	public int compareTo(PackInfotask another)
	{
		return comparelong(getSize(), another.getSize());
	}

	public boolean isWhite()
	{
		return white;
	}

	public void setWhite(boolean white)
	{
		this.white = white;
	}


}
