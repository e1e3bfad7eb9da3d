/*
 * Shows a date or time dialog, bounded by optional minimum and maximum strings, and reports the
 * outcome through a Callback. The caller sets the value and limits, then show parses them and
 * posts a task to the UI thread that builds the dialog. In each task the OK button marks it
 * confirmed, and the set listener stores the formatted choice. The dismiss listener then copies
 * that choice into selected, calls onConfirmed or onCancelled at most once and clears the
 * callback. Date limits use the picker's own bounds from SDK 11 on and a revert-on-change check
 * below that; time limits always use the revert check.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker
{
  /**
   * 1 is date, 2 is time; any other mode string opens no dialog and only calls onError.
   */
  private int mode = 0;
  /**
   * Raw limit strings, parsed only when show runs; null or unparsable means no bound on that side.
   */
  private String maxValue, minValue;
  /**
   * Holds the caller's start value before show and the formatted choice after a confirmed dialog;
   * a cancel leaves it unchanged.
   */
  String selected;
  Activity activity;
  /**
   * The dialog now showing, or null; set by the UI-thread task and cleared by dismiss or by the
   * dismiss listeners.
   */
  AlertDialog dialog;
  /**
   * Fires at most once per dialog: the dismiss listeners null it after reporting, and dismiss
   * nulls it to silence reporting.
   */
  Callback callback;

  public interface Callback
  {
    void onError(DateTimePicker picker);
    void onConfirmed(DateTimePicker picker);
    void onCancelled(DateTimePicker picker);
  }

  /**
   * The mode string is matched case-sensitively.
   */
  public DateTimePicker(Activity activity_, String modeStr, Callback callback)
  {
    activity = activity_;
    this.callback = callback;

    if (modeStr.equals("DATE"))
      mode = 1;
    else if (modeStr.equals("TIME"))
      mode = 2;
  }

  /**
   * SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over instead of
   * failing. Unparsable or missing text gives now or null.
   */
  private Calendar parseDate(String isoDate, boolean nowIfParsingFailed)
  {
    if (isoDate != null)
    {
      try
      {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar result = Calendar.getInstance();
        result.setTime(df.parse(isoDate));

        return result;
      }
      catch (ParseException e)
      {
      }
    }

    if (nowIfParsingFailed)
    {
      Calendar now = Calendar.getInstance();
      now.setTime(new Date());

      return now;
    }

    return null;
  }

  /**
   * Tries HH:mm and then HH:mm:ss. Only hour and minute are read from the result later; its date
   * part is the epoch day and is never used.
   */
  private Calendar parseTime(String isoTime, boolean nowIfParsingFailed)
  {
    if (isoTime != null)
    {
      try
      {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Calendar result = Calendar.getInstance();
        result.setTime(df.parse(isoTime));

        return result;
      }
      catch (ParseException e1)
      {
      }

      try
      {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        Calendar result = Calendar.getInstance();
        result.setTime(df.parse(isoTime));

        return result;
      }
      catch (ParseException e2)
      {
      }
    }

    if (nowIfParsingFailed)
    {
      Calendar now = Calendar.getInstance();
      now.setTime(new Date());

      return now;
    }

    return null;
  }

  /**
   * The start date falls back to now, so the dialog always has one, while an unparsable limit
   * becomes null. The dialog is built in a runOnUiThread task, so show can be called from any
   * thread.
   */
  private void showDatePicker()
  {
    Calendar selectedDate = parseDate(selected, true);
    Calendar maxDate = (maxValue != null) ? parseDate(maxValue, false) : null;
    Calendar minDate = (minValue != null) ? parseDate(minValue, false) : null;
    activity.runOnUiThread(new DatePickerTask(this, selectedDate, minDate, maxDate));
  }

  /**
   * Works like showDatePicker, but the limits compare hour and minute only, so they bound a time
   * of day, not a moment.
   */
  private void showTimePicker()
  {
    Calendar selectedTime = parseTime(selected, true);
    Calendar maxTime = (maxValue != null) ? parseTime(maxValue, false) : null;
    Calendar minTime = (minValue != null) ? parseTime(minValue, false) : null;
    activity.runOnUiThread(new TimePickerTask(this, selectedTime, minTime, maxTime));
  }

  /**
   * Clears callback before closing the dialog, so the dismiss listener that follows reports
   * neither onConfirmed nor onCancelled.
   */
  public void dismiss()
  {
    callback = null;

    if (dialog != null)
    {
      dialog.dismiss();
      dialog = null;
    }
  }

  public String getValue()
  {
    return selected;
  }

  public void setMaxValue(String maxValue)
  {
    this.maxValue = maxValue;
  }

  public void setMinValue(String minValue)
  {
    this.minValue = minValue;
  }

  public void setValue(String value)
  {
    selected = value;
  }

  public void show()
  {
    if (mode == 1)
      showDatePicker();
    else if (mode == 2)
      showTimePicker();
    else if (callback != null)
      callback.onError(this);
  }

  /**
   * Made fresh for each show; holds the parsed start date and limits and collects the choice until
   * the dialog closes.
   */
  class DatePickerTask implements Runnable
  {
    final DateTimePicker owner;
    String selectedDate;
    /**
     * Set only by the OK button; stays false for every other way the dialog closes.
     */
    boolean confirmed;

    final Calendar selectedCalendar, minCalendar, maxCalendar;

    DatePickerTask(DateTimePicker owner, Calendar selectedCalendar, Calendar minCalendar, Calendar maxCalendar)
    {
      this.owner = owner;
      this.selectedCalendar = selectedCalendar;
      this.minCalendar = minCalendar;
      this.maxCalendar = maxCalendar;
      confirmed = false;
      selectedDate = null;
    }

    class DateSetListener implements DatePickerDialog.OnDateSetListener
    {
      final DatePickerTask task;

      DateSetListener(DatePickerTask task)
      {
        this.task = task;
      }

      /**
       * monthOfYear is zero-based like Calendar.MONTH, so set takes it as is and the formatter
       * writes index 0 as 01. The time fields keep the current clock, which the pattern ignores.
       */
      public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        task.selectedDate = formatter.format(calendar.getTime());
      }
    }

    class DateDismissListener implements DialogInterface.OnDismissListener
    {
      final DatePickerTask task;

      DateDismissListener(DatePickerTask task)
      {
        this.task = task;
      }

      /**
       * Runs for every way the dialog closes, dismiss() included. It copies the choice into
       * selected only when confirmed, then clears callback so the report happens once.
       */
      public void onDismiss(DialogInterface dialog)
      {
        task.owner.dialog = null;

        if (task.owner.callback != null)
        {
          if (task.confirmed)
          {
            task.owner.selected = task.selectedDate;
            task.owner.callback.onConfirmed(task.owner);
          }
          else
          {
            task.owner.callback.onCancelled(task.owner);
          }

          task.owner.callback = null;
        }
      }
    }

    class LimitedDatePickerDialog extends DatePickerDialog
    {
      final DatePickerTask task;
      /**
       * Limits as year, zero-based month and day, with -1 for a missing minimum and
       * Integer.MAX_VALUE for a missing maximum. The current fields hold the last accepted date,
       * which a rejected change reverts to.
       */
      int minYear, minMonth, minDay, maxYear, maxMonth, maxDay, currentYear, currentMonth, currentDay;

      LimitedDatePickerDialog(DatePickerTask task, Context context, OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth)
      {
        super(context, callback, year, monthOfYear, dayOfMonth);
        this.task = task;

        minYear = (task.minCalendar != null) ? task.minCalendar.get(Calendar.YEAR) : -1;
        minMonth = (task.minCalendar != null) ? task.minCalendar.get(Calendar.MONTH) : -1;
        minDay = (task.minCalendar != null) ? task.minCalendar.get(Calendar.DAY_OF_MONTH) : -1;

        maxYear = (task.maxCalendar != null) ? task.maxCalendar.get(Calendar.YEAR) : Integer.MAX_VALUE;
        maxMonth = (task.maxCalendar != null) ? task.maxCalendar.get(Calendar.MONTH) : Integer.MAX_VALUE;
        maxDay = (task.maxCalendar != null) ? task.maxCalendar.get(Calendar.DAY_OF_MONTH) : Integer.MAX_VALUE;

        currentYear = task.selectedCalendar.get(Calendar.YEAR);
        currentMonth = task.selectedCalendar.get(Calendar.MONTH);
        currentDay = task.selectedCalendar.get(Calendar.DAY_OF_MONTH);
      }

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Marks confirmation before the superclass handles the click, so the dismiss listener that
        // runs afterwards sees it.
        if (which == DialogInterface.BUTTON_POSITIVE)
          task.confirmed = true;

        super.onClick(dialog, which);
      }

      @Override
      public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
        // From SDK 11 the limits are set on the picker itself in run, so this manual check is
        // skipped.
        if (AppConfig.sdkVersion >= 11)
        {
          super.onDateChanged(view, year, monthOfYear, dayOfMonth);
          return;
        }

        // Compares year, then month, then day. With a minimum at month index 2, day 15, moving to
        // day 10 of that month and year reverts to the last accepted date.
        if (task.minCalendar != null && (year < minYear || (year == minYear && monthOfYear < minMonth) ||
                (year == minYear && monthOfYear == minMonth && dayOfMonth < minDay)))
        {
          year = currentYear;
          monthOfYear = currentMonth;
          dayOfMonth = currentDay;
        }

        if (task.maxCalendar != null && (year > maxYear || (year == maxYear && monthOfYear > maxMonth) ||
                (year == maxYear && monthOfYear == maxMonth && dayOfMonth > maxDay)))
        {
          year = currentYear;
          monthOfYear = currentMonth;
          dayOfMonth = currentDay;
        }

        // Records the accepted date and moves the picker's wheels to it, which undoes a rejected
        // change on screen.
        currentYear = year;
        currentMonth = monthOfYear;
        currentDay = dayOfMonth;
        view.updateDate(year, monthOfYear, dayOfMonth);

        super.onDateChanged(view, year, monthOfYear, dayOfMonth);
      }
    }

    /**
     * Builds the dialog at the start date and registers the dismiss listener before showing it.
     * The dialog is published as owner.dialog so that dismiss can close it.
     */
    public void run()
    {
      DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
      DialogInterface.OnDismissListener dismissListener = new DateDismissListener(this);
      owner.dialog = new LimitedDatePickerDialog(this, owner.activity, dateSetListener,
          selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
      owner.dialog.setOnDismissListener(dismissListener);
      owner.dialog.show();

      // getDatePicker, setMinDate and setMaxDate exist only from SDK 11, hence the reflection. Any
      // failure is swallowed, and no bound is applied.
      if (AppConfig.sdkVersion >= 11)
      {
        // Applies the limits to the picker itself, looked up by reflection.
        try
        {
          Method getDatePicker = Class.forName(DatePickerDialog.class.getName()).getMethod("getDatePicker");
          Object picker = getDatePicker.invoke(owner.dialog);

          Class pickerClass = Class.forName(android.widget.DatePicker.class.getName());
          Method setMinDate = pickerClass.getMethod("setMinDate", long.class);
          Method setMaxDate = pickerClass.getMethod("setMaxDate", long.class);

          if (minCalendar != null)
            setMinDate.invoke(picker, minCalendar.getTimeInMillis());
          if (maxCalendar != null)
            setMaxDate.invoke(picker, maxCalendar.getTimeInMillis());
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Time counterpart of DatePickerTask, with the same confirm and dismiss flow; the clock style
   * follows the device's 24-hour setting.
   */
  class TimePickerTask implements Runnable
  {
    final DateTimePicker owner;
    String selectedTime;
    boolean confirmed;

    final Calendar selectedCalendar, minCalendar, maxCalendar;

    TimePickerTask(DateTimePicker owner, Calendar selectedCalendar, Calendar minCalendar, Calendar maxCalendar)
    {
      this.owner = owner;
      this.selectedCalendar = selectedCalendar;
      this.minCalendar = minCalendar;
      this.maxCalendar = maxCalendar;
      confirmed = false;
      selectedTime = null;
    }

    class TimeSetListener implements TimePickerDialog.OnTimeSetListener
    {
      final TimePickerTask task;

      TimeSetListener(TimePickerTask task)
      {
        this.task = task;
      }

      /**
       * Only hour and minute are set, so 9 and 5 format as 09:05.
       */
      public void onTimeSet(TimePicker view, int hourOfDay, int minute)
      {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        task.selectedTime = formatter.format(calendar.getTime());
      }
    }

    class TimeDismissListener implements DialogInterface.OnDismissListener
    {
      final TimePickerTask task;

      TimeDismissListener(TimePickerTask task)
      {
        this.task = task;
      }

      public void onDismiss(DialogInterface dialog)
      {
        task.owner.dialog = null;

        if (task.owner.callback != null)
        {
          if (task.confirmed)
          {
            task.owner.selected = task.selectedTime;
            task.owner.callback.onConfirmed(task.owner);
          }
          else
          {
            task.owner.callback.onCancelled(task.owner);
          }

          task.owner.callback = null;
        }
      }
    }

    class LimitedTimePickerDialog extends TimePickerDialog
    {
      final TimePickerTask task;
      /**
       * Limits and the last accepted time as 24-hour hour and minute, with -1 and
       * Integer.MAX_VALUE when a limit is missing.
       */
      private int minHour, minMinute, maxHour, maxMinute, currentHour, currentMinute;
      /**
       * True while this class moves the picker itself. setCurrentHour and setCurrentMinute can
       * call back into onTimeChanged, and those nested calls skip the range check.
       */
      private boolean notChanged;

      LimitedTimePickerDialog(TimePickerTask task, Context context, OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourView)
      {
        super(context, callback, hourOfDay, minute, is24HourView);
        this.task = task;

        minHour = (this.task.minCalendar != null) ? this.task.minCalendar.get(Calendar.HOUR_OF_DAY) : -1;
        minMinute = (this.task.minCalendar != null) ? this.task.minCalendar.get(Calendar.MINUTE) : -1;
        maxHour = (this.task.maxCalendar != null) ? this.task.maxCalendar.get(Calendar.HOUR_OF_DAY) : Integer.MAX_VALUE;
        maxMinute = (this.task.maxCalendar != null) ? this.task.maxCalendar.get(Calendar.MINUTE) : Integer.MAX_VALUE;
        currentHour = task.selectedCalendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = task.selectedCalendar.get(Calendar.MINUTE);
        notChanged = false;
      }

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
          task.confirmed = true;

        super.onClick(dialog, which);
      }

      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
      {
        if (!notChanged)
        {
          if (task.minCalendar != null && (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute)))
          {
            hourOfDay = currentHour;
            minute = currentMinute;
            notChanged = true;
          }

          if (task.maxCalendar != null && (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute)))
          {
            hourOfDay = currentHour;
            minute = currentMinute;
            notChanged = true;
          }

          // The guard is raised around the setters and lowered afterwards, so only the outer call
          // checks limits.
          currentHour = hourOfDay;
          currentMinute = minute;
          notChanged = true;
          view.setCurrentHour(hourOfDay);
          view.setCurrentMinute(minute);
          notChanged = false;
        }

        super.onTimeChanged(view, hourOfDay, minute);
      }
    }

    public void run()
    {
      TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(this);
      TimeDismissListener dismissListener = new TimeDismissListener(this);
      owner.dialog = new LimitedTimePickerDialog(this, owner.activity, timeSetListener,
          selectedCalendar.get(Calendar.HOUR_OF_DAY), selectedCalendar.get(Calendar.MINUTE),
          android.text.format.DateFormat.is24HourFormat(owner.activity));
      owner.dialog.setOnDismissListener(dismissListener);
      owner.dialog.show();
    }
  }
}
