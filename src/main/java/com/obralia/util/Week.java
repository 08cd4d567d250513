package com.obralia.util;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A Week of the year.<br>
 * 
 * The first week of the year is the week which contains the first of January.
 */
public class Week
{

  /**
   * Initialize a new week
   * @param  nYear Year
   * @param  nWeek Week
   */
  public Week(int nYear, int nWeek)
  {
    setWeek(nYear, nWeek);
  }

  /**
   * Initialize a new week
   * @param  date The date in which the week will be set to
   */
  public Week(Date date)
  {
    setWeek(date);
  }

  /**
   * Initialize a new week
   * @param  calendar The date in which the week will be set to
   */
  public Week(Calendar calendar)
  {
    this(calendar.getTime());
  }

  
	/**
   * Whether this object represents the same week as obj.
   */
	public boolean equals(Object obj)
  {
    if ( obj instanceof Week )
      return equals((Week) obj);
    
    return false;
  }
  
	/**
   * Whether this object represents the same week as w.
   */
	public boolean equals(Week w)
  {
    return (m_nWeek == w.m_nWeek) && (m_nYear == w.m_nYear);
  }

	/**
   * Equal weeks have equal hash codes.
   */
	public int hashCode()
  {
    return m_nYear * 100 + m_nWeek;
  }

	/**
   * Whether this object represents a week which comes before w.
   */
	public boolean before(Week w)
  {
    return (m_nYear < w.m_nYear) || 
      ( (m_nYear == w.m_nYear) && (m_nWeek < w.m_nWeek) );
  }

	/**
   * Whether this object represents a week which comes after w.
   */
	public boolean after(Week w)
  {
    return (m_nYear > w.m_nYear) || 
      ( (m_nYear == w.m_nYear) && (m_nWeek > w.m_nWeek) );
  }

  /**
   * Get the week in the standard format.<br>
   * <i>See {@link #format}.</i>
   */
  public String toString()
  {
    return format();
  }
  
  

  //-----------------------------------------------------------------
  // Date Manipulation
  //-----------------------------------------------------------------
    
  /**
   * Set the week.
   * @param  nYear Year
   * @param  nWeek Week
   */
  public void setWeek(int nYear, int nWeek)
  {
    m_nYear = nYear;
    m_nWeek = nWeek;
    Calendar calendar = new GregorianCalendar(nYear, Calendar.JANUARY,1);
    calendar.setMinimalDaysInFirstWeek(1);

    // The day of month of the last day of week 1
    int nRelativeFirstSaturday = 8 - calendar.get(Calendar.DAY_OF_WEEK);
                                      
    // Zero and negative week numbers are treated as week 1, which starts on 1 January and may be
    // shorter than seven days.
    if ( nWeek <= 1 )
    {
      m_nWeek = 1;
      m_dateFirst = calendar.getTime();
      m_dateLast = new GregorianCalendar(nYear, Calendar.JANUARY,
                                nRelativeFirstSaturday).getTime();
    }
    else
    {
      Calendar calLastWeek = new GregorianCalendar(nYear,Calendar.DECEMBER,31);
      // Highest week number accepted: the week of 31 December; larger numbers are stored as it.
      int nLastWeek = getWeekOfYear(calLastWeek);
      if ( nWeek > nLastWeek )
      {
        nWeek = nLastWeek;
        m_nWeek = nLastWeek;
      }

      // Day of the year on which week nWeek starts: if week 1 ends on day 4, week 2 starts on day
      // 5 and week 3 on day 12.
      int nOffsetFromYearBegining = 
        nRelativeFirstSaturday + 
        (nWeek - 2) * 7 + 
        1;

      Calendar calculatedDate = 
        new GregorianCalendar(nYear, Calendar.JANUARY,1);
      calculatedDate.add(Calendar.DAY_OF_MONTH, nOffsetFromYearBegining-1);
      m_dateFirst = calculatedDate.getTime();

      // The last week ends on 31 December.
      if ( nWeek == nLastWeek )
      {
        m_dateLast = calLastWeek.getTime();
      }
      else
      {
        calculatedDate.add(Calendar.DAY_OF_MONTH, 6);
        m_dateLast = calculatedDate.getTime();
      }
    }
  }
  
  /**
   * Set the week in which the date lies.
   * @param  date The date in which the week will be set to
   */
  public void setWeek(Date date)
  {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    m_nYear = calendar.get(Calendar.YEAR);
    m_nWeek = getWeekOfYear(calendar);
    int nWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

    if ( m_nWeek == 1 )
    {
      m_dateFirst = new GregorianCalendar(m_nYear, Calendar.JANUARY,1).getTime();
      // Week 1 always starts on 1 January and ends on the Saturday 7 - DAY_OF_WEEK days ahead, e.g.
      // three days after a Wednesday (4).
      calendar.add(Calendar.DAY_OF_MONTH, 7-nWeekDay);
      m_dateLast = calendar.getTime();
    }
    else
    {
      // Steps back DAY_OF_WEEK - 1 days to the Sunday, e.g. three days from a Wednesday (4), and the
      // week runs six days from there.
      calendar.add(Calendar.DAY_OF_MONTH, 1-nWeekDay);
      m_dateFirst = calendar.getTime();

      Calendar calLastWeek = new GregorianCalendar(m_nYear,Calendar.DECEMBER,31);
      // The week whose number matches that of 31 December ends on that day instead of running into
      // the next year.
      if ( m_nWeek == getWeekOfYear(calLastWeek) )
      {
        m_dateLast = calLastWeek.getTime();
      }
      else
      {
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        m_dateLast = calendar.getTime();
      }
    }
  }
  
  /**
   * Set the week in which the date lies.
   * @param  calendar The date in which the week will be set to
   */
  public void setWeek(Calendar calendar)
  {
    setWeek(calendar.getTime());
  }
  
  /**
   * The week of the year in which the calendar's date lies: week 1 holds 1 January and each later
   * week starts on a Sunday, whatever the first week of the calendar's locale.
   */
  private static int getWeekOfYear(Calendar calendar)
  {
    return (calendar.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_WEEK) + 13) / 7;
  }

  /**
   * Retrive the week of the year.
   */
  public int getWeek()
  {
    return m_nWeek;
  }
    
  /**
   * Retrive the year of the week of the year.
   */
  public int getYear()
  {
    return m_nYear;
  }
  
  /**
   * The first date of the week
   * @return java.util.Date
   */
  public Date getFirst()
  {
    // Returns the stored Date itself, so changing it changes this week.
    return m_dateFirst;
  }
  
  /**
   * The last date of the week
   * @return java.util.Date
   */
  public Date getLast()
  {
    return m_dateLast;
  }
  

  //-----------------------------------------------------------------
  // Formatting
  //-----------------------------------------------------------------
    
  /**
   * Format the week using the default format.<p>
   * <i>See {@link #setFormat}.</i>
   */
  public String format()
  {
    // A copy of the shared format, whose date subformats can't format for two threads at once.
    return ((MessageFormat) m_fmt.clone()).format(getFormatArgs());
  }
  
  /**
   * Format the week using a specific pattern.<br>
   * <i>See {@link #setFormat}.</i>
   */
  public String format(String strPattern)
  {
    return MessageFormat.format(strPattern, getFormatArgs());
  }
  
  /**
   * Set the default pattern to format the week. <p>
   * The default format is "{3}/{2,number,####} {0,date,dd/MMM}-{1,date,dd/MMM}".
   * <p>
   * The following parameters can be used in the format:<br>
   * <b>0</b> - Date, The first date of the week.<br>
   * <b>1</b> - Date, The last date of the week.<br>
   * <b>2</b> - Numeric, The year of the week.<br>
   * <b>3</b> - Numeric, The week of the year.<br>
   */
  public static void setFormat(String strPattern)
  {
    // Static, so the new pattern applies to format() and toString() of every Week.
    m_fmt = new MessageFormat(strPattern);
  }
  
  private Object[] getFormatArgs()
  {
    // The order must match the parameter numbers listed for setFormat.
    Object aobjArgs[] = { m_dateFirst, m_dateLast,
                          new Integer(m_nYear), new Integer(m_nWeek) };
    return aobjArgs;
  }
  
  private int        m_nYear;
  private int        m_nWeek;
  private Date       m_dateFirst;
  private Date       m_dateLast;
  
  private static MessageFormat m_fmt =  
    new MessageFormat("{3}/{2,number,####} {0,date,dd/MMM}-{1,date,dd/MMM}");
}
