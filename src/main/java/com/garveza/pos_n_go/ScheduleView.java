/*
 * Draws a day-planner grid on the canvas. A header row holds operator names, a left column holds
 * 15-minute time labels, and each data cell stands for one operator and one quarter hour. A cell
 * is filled where that operator is scheduled on the shown weekday and coloured by status where an
 * appointment covers the slot. The Schedule passed to show() supplies the lists and offsets;
 * page(), up() and down() shift the visible window and report the new offsets back through
 * parent.offsets(). Touches go through a gesture detector: vertical flings page the rows, and taps
 * resolve to a header, an existing appointment or an empty slot, which is handed to the parent.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Column 0 holds time labels and row 0 holds operator names, so visible cell (c, r), with c and r
 * from 1, shows schedule entry columnOffset + c - 1 at time slot rowOffset + r - 1.
 */
public class ScheduleView extends View
{
    public final char GS = 0x1D;

    /**
     * Receives offset changes, click sounds and tap callbacks. It is set by show(), so page(),
     * up(), down() and taps need show() to have run first.
     */
    private Schedule            parent = null;

    /**
     * Visible columns and rows, including the header column and header row, so each is one more
     * than the maxColumns and maxRows given to show(). Both are zero until then, which makes
     * drawGrid() draw nothing.
     */
    private int                 columnCount;
    private int                 rowCount;
    /**
     * Index into schedule of the operator in the first visible data column, and index into
     * timeSlots of the first visible data row.
     */
    private int                 columnOffset       = 0;
    private int                 rowOffset          = 0;
    /**
     * Pixel size of one cell, recomputed on each full drawGrid(). Both stay zero until the first
     * complete draw, and onSingleTapConfirmed() ignores taps while either is zero so it never
     * divides by them.
     */
    private int                 columnWidth        = 0;
    private int                 rowHeight          = 0;
    /**
     * Date being shown. It is only used to pick each schedule's start and end strings for that
     * weekday, and month is in Calendar's zero-based form because it goes straight to
     * Calendar.set().
     */
    private int                 day;
    private int                 month;
    private int                 year;
    /**
     * When 1, up() and down() return at once, so vertical paging and flings do nothing and the
     * parent is not told of any offsets.
     */
    private int                 scrollDisabled;

    private GestureDetectorCompat mGestureDetector;
    /**
     * Minimum vertical travel in pixels between the down and up events of a fling before it pages
     * the grid.
     */
    private int                   gestureThreshold = 100;

    /**
     * Operators shown as columns, and the appointments drawn into them. An appointment belongs to
     * a column when its operator_id equals that schedule's operator_id.
     */
    private List<Db.Schedule>           schedule;
    private List<HostAppointment.Appointment> appointment;
    /**
     * Every quarter hour of one day, filled once in the constructor: 96 entries from 00:00 to
     * 23:45, where index i is hour i / 4 and minute (i % 4) * 15.
     */
    private List<TimeSlot>                    timeSlots    = new ArrayList<TimeSlot>();

    /**
     * Hour and minute of a time. The parse helpers set both to -1 when a string cannot be read,
     * and every compare helper returns false for such a value.
     */
    private class TimeSlot
    {
        int hour;
        int minute;
    }

    /**
     * Built once in the constructor. The stroke paints also serve as text paints, so callers set
     * text size and alignment just before each use.
     */
    private Paint               paintStrokeBlack;
    private Paint               paintStrokeWhite;
    private Paint               paintStrokeGreen;
    private Paint               paintSolidGreen;
    private Paint               paintSolidHeader;
    private Paint               paintSolidHighlight;
    private Paint               paintSolidScheduled;
    private Paint               paintSolidAppointment;
    private Paint               paintSolidConfirmed;
    private Paint               paintSolidArrived;
    private Paint               paintSolidOnline;
    private Paint               paintSolidInvoiced;
    private Paint               paintSolidCanceled;

    /**
     * Both shorter constructors pass through to the three-argument one, which does all the set-up.
     */
    public ScheduleView(Context context)
    {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Build list of time slots
        int hour, min;
        // Steps through the minutes of a day by 15. For s = 135, min is 15 and hour is 2, giving
        // slot 02:15.
        for (int s = 0; s < (24*60); s += 15)
        {
            min = s % 60;
            hour = (s - min) / 60;

            TimeSlot timeSlot = new TimeSlot();
            timeSlot.hour = hour;
            timeSlot.minute = min;
            timeSlots.add(timeSlot);
        }

        // Starting empty makes drawGrid() return early until show() supplies data.
        schedule = null;
        appointment = null;
        columnCount = 0;
        rowCount = 0;
        columnOffset  = 0;
        rowOffset   = 0;
        columnWidth = 0;
        rowHeight   = 0;

        paintStrokeBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStrokeBlack.setStyle(Paint.Style.STROKE);
        paintStrokeBlack.setColor(getResources().getColor(R.color.posngo_text));

        paintStrokeWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStrokeWhite.setStyle(Paint.Style.STROKE);
        paintStrokeWhite.setColor(getResources().getColor(R.color.posngo_background));

        paintStrokeGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStrokeGreen.setStyle(Paint.Style.STROKE);
        paintStrokeGreen.setColor(getResources().getColor(R.color.posngo_notice_text));

        paintSolidGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidGreen.setStyle(Paint.Style.FILL);
        paintSolidGreen.setColor(getResources().getColor(R.color.posngo_button_border));

        paintSolidHeader = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidHeader.setStyle(Paint.Style.FILL);
        paintSolidHeader.setColor(getResources().getColor(R.color.posngo_header_background));

        paintSolidHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidHighlight.setStyle(Paint.Style.FILL);
        paintSolidHighlight.setColor(getResources().getColor(R.color.posngo_highlight));
        // Alpha 50 out of 255 keeps the current-time band see-through, so fills drawn before it
        // stay visible underneath.
        paintSolidHighlight.setAlpha(50);

        paintSolidScheduled = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidScheduled.setStyle(Paint.Style.FILL);
        paintSolidScheduled.setColor(getResources().getColor(R.color.posngo_scheduled));

        paintSolidAppointment = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidAppointment.setStyle(Paint.Style.FILL);
        paintSolidAppointment.setColor(getResources().getColor(R.color.posngo_appointment));

        paintSolidConfirmed = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidConfirmed.setStyle(Paint.Style.FILL);
        paintSolidConfirmed.setColor(getResources().getColor(R.color.posngo_confirmed));

        paintSolidArrived = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidArrived.setStyle(Paint.Style.FILL);
        paintSolidArrived.setColor(getResources().getColor(R.color.posngo_arrived));

        paintSolidOnline = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidOnline.setStyle(Paint.Style.FILL);
        paintSolidOnline.setColor(getResources().getColor(R.color.posngo_online));

        paintSolidInvoiced = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidInvoiced.setStyle(Paint.Style.FILL);
        paintSolidInvoiced.setColor(getResources().getColor(R.color.posngo_invoiced));

        paintSolidCanceled = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSolidCanceled.setStyle(Paint.Style.FILL);
        paintSolidCanceled.setColor(getResources().getColor(R.color.posngo_canceled));

        // Register for user events
        ScheduleOnGestureListener listener = new ScheduleOnGestureListener();
        // The detector only sees the events that onTouchEvent() forwards to it. Being focusable
        // and clickable lets the view receive touches and lets the base class treat them as
        // clicks.
        mGestureDetector = new GestureDetectorCompat(context, listener);
        setFocusable(true);
        setClickable(true);
    }

    /**
     * Stores what to draw and repaints. maxColumns and maxRows count data cells only; the header
     * column and row are added on top. An offset of -1 asks for a default: columns start at the
     * first schedule, and rows start at the first quarter of the earliest whole hour at which any
     * schedule starts on the shown weekday.
     */
    public void show(Schedule parent, int maxColumns, int maxRows, int scrollDisabled, int year, int month, int day, List<Db.Schedule> schedule, List<HostAppointment.Appointment> appointment, int columnOffset, int rowOffset)
    {
        Log.v("POS-n-go", "ScheduleView show Year:" + year+ " Month:" + month + " Day:" + day + " cOffset:" + columnOffset + " rOffset:" + rowOffset);
        this.parent = parent;

        this.columnCount = (maxColumns + 1);
        this.rowCount = (maxRows + 1);
        this.scrollDisabled = scrollDisabled;
        this.year = year;
        this.month = month;
        this.day = day;
        this.schedule = schedule;
        this.appointment = appointment;

        if (columnOffset == -1)
        {
            this.columnOffset = 0;
        }
        else
        {
            this.columnOffset = columnOffset;
        }

        // For example, schedules starting at 09:00 and 08:30 give firstSchedule 8, and the loop
        // below finds slot index 32 (08:00). Start hours of 0 and unreadable times (hour -1) are
        // skipped by the hour > 0 test. If no schedule qualifies, firstSchedule stays 24, no slot
        // matches, and rowOffset keeps its earlier value. schedule must not be null on this path.
        if (rowOffset == -1)
        {
            int firstSchedule = 24;
            for (int s = 0; s < schedule.size(); s++)
            {
                TimeSlot tempStart = getScheduleStartTime(schedule.get(s));
                if ((tempStart.hour > 0) && (tempStart.hour < firstSchedule)) firstSchedule = tempStart.hour;
            }
            for (int i = 0; i < timeSlots.size(); i++)
            {
                if (timeSlots.get(i).hour == firstSchedule)
                {
                    this.rowOffset = i;
                    break;
                }
            }
        }
        else
        {
            this.rowOffset = rowOffset;
        }

        // Requests onDraw(), which recomputes cell sizes from the new counts.
        invalidate();
    }

    /**
     * Moves right by one screen of operator columns and wraps to the first column once past the
     * end. With 10 schedules and 4 data columns the offset goes 0, 4, 8, and then 12 wraps to 0.
     * Nothing moves when all schedules already fit, but the parent is told the offsets every time.
     */
    public void page()
    {
        if (schedule != null)
        {
            if (schedule.size() > (columnCount-1))
            {
                columnOffset += (columnCount-1);
                if (columnOffset >= schedule.size()) columnOffset = 0;
                invalidate();
            }
        }
        parent.offsets(columnOffset, rowOffset);
    }

    /**
     * Moves one screen of rows later in the day. The step is taken only if the new first row is
     * still a slot: with 20 data rows the offset goes 0, 20, 40, 60, 80 and then stays, because
     * 100 is past the 96 slots.
     */
    public void down()
    {
        if (scrollDisabled == 1) return;
        if (timeSlots.size() > (rowCount-1))
        {
            if ( (rowOffset + (rowCount-1)) < timeSlots.size()) rowOffset += (rowCount-1);
            invalidate();
        }
        parent.offsets(columnOffset, rowOffset);
    }

    /**
     * Moves one screen of rows earlier, clamped at 0. The outer test matches down() and is true
     * whenever the day has more slots than visible data rows.
     */
    public void up()
    {
        if (scrollDisabled == 1) return;
        if (timeSlots.size() > (rowCount-1))
        {
            rowOffset -= (rowCount-1);
            if (rowOffset < 0) rowOffset = 0;
            invalidate();
        }
        parent.offsets(columnOffset, rowOffset);
    }

    /**
     * Feeds every event to the gesture detector first, for flings and taps, and then lets View
     * process it so normal click and focus handling still runs. The value returned is the base
     * class's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        this.mGestureDetector.onTouchEvent(event);
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }

    /**
     * Turns detector callbacks into grid actions. As an inner class it reads and changes the
     * view's offsets, sizes and lists directly.
     */
    class ScheduleOnGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Set on each touch-down and cleared once a fling has paged, so one touch sequence pages
         * at most once.
         */
        private boolean newScrollEvent = false;

        @Override
        public boolean onDown(MotionEvent event)
        {
            newScrollEvent = true;
            return true;
        }

        /**
         * Only vertical travel counts; velocity is ignored. A finger moving down the screen by
         * more than the threshold shows earlier times through up(), and one moving up shows later
         * times through down(). For example, going from y 300 to y 450 is 150 pixels downward, so
         * up() runs. Each branch clears newScrollEvent, so the second branch cannot also fire.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            if (event1.getY() + gestureThreshold < event2.getY() && newScrollEvent)
            {
                newScrollEvent = false;
                parent.clickSound();
                up();   // Up
            }
            if (event1.getY() > event2.getY() + gestureThreshold && newScrollEvent)
            {
                newScrollEvent = false;
                parent.clickSound();
                down();   // Down
            }
            return true;
        }

        /**
         * Maps the tap to a cell by integer division, e.g. x 350 with columnWidth 166 gives column
         * 2. The outcome goes to the parent together with the current offsets so the parent can
         * restore the same view. The detector calls this only when no double tap follows.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            if (columnWidth == 0 || rowHeight == 0) return true;
            int column = (int)event.getX() / columnWidth;
            int row = (int)event.getY() / rowHeight;

            // Tapped in corner
            if (row == 0 && column == 0)
            {
                // Header taps pass only the offsets; which header column or row was tapped is not
                // passed on.
                parent.cornerHeader(columnOffset, rowOffset);
                return true;
            }

            // Tapped in a row header
            if (column == 0)
            {
                parent.rowHeader(columnOffset, rowOffset);
                return true;
            }

            // Tapped in a column header
            if (row == 0)
            {
                parent.columnHeader(columnOffset, rowOffset);
                return true;
            }

            // Tapped under a schedule
            if ((columnOffset + column - 1) >= schedule.size())
            {
                Log.v("POS-n-go", "Column out of range");
                return true;
            }
            // Reached only when the column maps to an existing schedule. Empty columns to the
            // right of the last operator are logged and ignored above.
            Db.Schedule curSchedule = schedule.get(columnOffset + column - 1);

            // Tapped below the last time slot
            if ((rowOffset + row - 1) >= timeSlots.size())
            {
                Log.v("POS-n-go", "Row out of range");
                return true;
            }
            TimeSlot curTimeSlot = timeSlots.get(rowOffset + row -1);
            // The sound plays only for taps on a real cell; header taps make no sound here.
            parent.clickSound();

            // Takes the first appointment of this operator for which start <= slot < end. For
            // 09:00-09:45, slots 09:00, 09:15 and 09:30 match and 09:45 does not. If nothing
            // matches, curAppointment keeps the last one inspected, but it is only used when
            // appointmentFound is true.
            HostAppointment.Appointment curAppointment = null;
            boolean appointmentFound = false;
            findAppointment:
            for (int i = 0; i < appointment.size(); i++)
            {
                curAppointment = appointment.get(i);
                if (curAppointment.operator_id == curSchedule.operator_id)
                {
                    TimeSlot startTime = getAppointmentStartTime(curAppointment);
                    TimeSlot endTime = getAppointmentEndTime(curAppointment);
                    if (compareTimeSlotsGT(timeSlots.get(rowOffset + row - 1), startTime) && compareTimeSlotsLT(timeSlots.get(rowOffset + row - 1), endTime))
                    {
                        appointmentFound = true;
                        break findAppointment;
                    }
                }
            }
            // An occupied slot opens that appointment. An empty one, including a slot outside the
            // operator's scheduled hours, starts a new appointment at that slot's hour and minute.
            if (appointmentFound == true)
            {
                parent.appointmentEdit(curSchedule, curAppointment, columnOffset, rowOffset);
                return true;
            }
            else
            {
                parent.appointmentNew(curSchedule, curTimeSlot.hour, curTimeSlot.minute, columnOffset, rowOffset);
                return true;
            }
        }
    }

    // Main painter
    @Override
    protected void onDraw(Canvas canvas)
    {
        // All grid painting is done by drawGrid() after the base call.
        super.onDraw(canvas);
        drawGrid(canvas);
    }

    /**
     * Paints back to front: header band and labels, scheduled fills, horizontal lines, appointment
     * fills and text, vertical lines, the current-time band, and then the outer border.
     * Appointment fills cover the horizontal lines inside an appointment so it reads as one block.
     * Vertical lines are drawn afterwards, so columns stay separated.
     */
    private void drawGrid(Canvas canvas)
    {
        int width = this.getWidth();
        int height = this.getHeight();

        // Any missing input leaves the canvas blank and keeps the previous cell sizes, which are
        // zero before the first complete draw.
        if (columnCount == 0) return;
        if (rowCount == 0) return;
        if (schedule == null) return;
        if (appointment == null) return;

        // Calculate the size of each grid item
        columnWidth = width / columnCount;
        // Integer division leaves spare pixels unused at the right and bottom. With width 1000 and
        // 6 columns, each column is 166 pixels wide and the grid ends at 996.
        rowHeight = height / rowCount;

        // Draw column headers
        canvas.drawRect(0,0,width,rowHeight-1,paintSolidHeader);
        // Names go only in columns that map to a schedule; columns past the end keep the empty
        // header band.
        for (int c = 1; c < columnCount; c++)
        {
            if ( (columnOffset + c -1) >= schedule.size() ) break;
            String scheduleName = schedule.get(columnOffset + c -1).operator_name;
            Rect rect = new Rect(c * columnWidth, 0, (c+1) * columnWidth, rowHeight);
            // The paint is shared, so the text size is set on every use.
            paintStrokeWhite.setTextSize(24);
            drawRectTextCenter(canvas, rect, paintStrokeWhite, scheduleName);
        }

        // Writes time labels down column 0. Hour rows read like "9 AM", and quarter rows show just
        // "15", "30" or "45" through formatTime().
        for (int r = 1; r < rowCount; r++)
        {
            if ( (rowOffset + r -1) >= timeSlots.size() ) break;

            String timeSlotText = formatTime(timeSlots.get(rowOffset + r -1).hour, timeSlots.get(rowOffset + r -1).minute);
            Rect rect = new Rect(0, r * rowHeight, columnWidth, (r+1) * rowHeight);
            paintStrokeBlack.setTextSize(24);
            drawRectTextCenter(canvas, rect, paintStrokeBlack, timeSlotText);
        }

        // Highlight times when there are schedules, NOT appointments
        int scheduleIndex;
        TimeSlot startTime;
        TimeSlot endTime;
        // Fills slots with start <= slot < end for the shown weekday, so 08:30-17:00 fills 08:30
        // through 16:45. If either time cannot be parsed, the comparisons are false and nothing is
        // filled.
        for (int c = 1; c < columnCount; c++)
        {
            if ( (columnOffset + c -1) >= schedule.size() ) break;
            scheduleIndex = columnOffset + c -1;
            Db.Schedule curSchedule = schedule.get(scheduleIndex);
            startTime = getScheduleStartTime(curSchedule);
            endTime = getScheduleEndTime(curSchedule);

            for (int r = 1; r < rowCount; r++)
            {
                if ( (rowOffset + r - 1) >= timeSlots.size() ) break;
                // Draw scheduled
                if (compareTimeSlotsGT(timeSlots.get(rowOffset + r -1), startTime) && compareTimeSlotsLT(timeSlots.get(rowOffset+r-1), endTime))
                {
                    canvas.drawRect(c * columnWidth, r * rowHeight, (c+1) * columnWidth, (r+1) * rowHeight, paintSolidScheduled);
                }
            }
        }

        // Draw the horizontal grids
        for (int r = 1; r < rowCount; r++)
        {
            canvas.drawLine(0, r * rowHeight, columnCount * columnWidth, r * rowHeight, paintStrokeBlack);
            // Hour boundaries get a second line one pixel lower so whole hours stand out;
            // quarter-hour rows get a single line.
            if (rowOffset + r -1 < timeSlots.size() && timeSlots.get(rowOffset+r-1).minute == 0)
            {
                canvas.drawLine(0, r * rowHeight+1, columnCount * columnWidth, r * rowHeight+1, paintStrokeBlack);
            }
        }

        // Draw appointments in schedule
        int appointmentIndex;
        HostAppointment.Appointment curAppointment;
        // For each visible operator, every appointment with that operator's id is drawn in two
        // passes over the visible rows. The first pass fills the covered cells and counts them in
        // textRowN, and the second writes text in the start row using that count.
        for (int c = 1; c < columnCount; c++)
        {
            if ( (columnOffset + c -1) >= schedule.size() ) break;
            scheduleIndex = columnOffset + c -1;
            Db.Schedule curSchedule = schedule.get(scheduleIndex);
            for (appointmentIndex = 0; appointmentIndex < appointment.size(); appointmentIndex++)
            {
                curAppointment = appointment.get(appointmentIndex);
                if (curAppointment.operator_id == curSchedule.operator_id)
                {
                    startTime = getAppointmentStartTime(curAppointment);
                    endTime = getAppointmentEndTime(curAppointment);
                    int cellLeft;
                    int cellTop;
                    int cellRight;
                    int cellBottom;
                    int textRowN = 0;
                    // textRowN counts only visible rows, so an appointment cut off at the bottom
                    // of the grid gets fewer text lines.
                    for (int r = 1; r < rowCount; r++)
                    {
                        if ( (rowOffset + r - 1) >= timeSlots.size() ) break;
                        if (compareTimeSlotsGT(timeSlots.get(rowOffset+r-1), startTime) && compareTimeSlotsLT(timeSlots.get(rowOffset+r-1), endTime))
                        {
                            // Draw appointment time
                            textRowN++;
                            cellLeft = c * columnWidth;
                            cellTop = r * rowHeight;
                            cellRight = (c+1) * columnWidth;
                            cellBottom = (r+1) * rowHeight;

                            // Keep the start line visible on the first visible row of the appointment
                            if (textRowN == 1) cellTop++;
                            // Fill colour depends on the appointment status
                            switch (curAppointment.status)
                            {
                                // Statuses 4 and 5 share the canceled colour. Any status not
                                // listed, including 0, uses the plain appointment colour.
                                case 1: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidInvoiced); break; }
                                case 2: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidConfirmed); break; }
                                case 3: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidArrived); break; }
                                case 4: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidCanceled); break; }
                                case 5: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidCanceled); break; }
                                case 10: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidOnline); break; }
                                default: { canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, paintSolidAppointment); break; }
                            }
                        }
                        // Appointment start
                        if (compareTimeSlotsEQ(timeSlots.get(rowOffset+r-1), startTime))
                        {
                            // A line just under the start row's top edge marks where each
                            // appointment begins, so two back-to-back appointments of the same
                            // colour stay apart.
                            canvas.drawLine(c * columnWidth, r * rowHeight+1, (c+1) * columnWidth, r * rowHeight+1, paintStrokeBlack);
                        }
                    }
                    // Draw text for the start of the row
                    for (int r = 1; r < rowCount; r++)
                    {
                        if ( (rowOffset + r - 1) >= timeSlots.size() ) break;
                        // Text is written only when the start slot is visible. An appointment that
                        // starts above the top row gets its fill but no text.
                        if (compareTimeSlotsEQ(timeSlots.get(rowOffset+r-1), startTime))
                        {
                            int textType = curAppointment.type;
                            Rect rect = new Rect(c * columnWidth, r * rowHeight+1, (c+1) * columnWidth, (r+1) * rowHeight);
                            paintStrokeBlack.setTextSize(20);
                            String textWhat = curAppointment.customer_name;
                            // The unit count is appended only when positive, giving e.g. "name -
                            // 3".
                            if (curAppointment.ticketline_units > 0) textWhat += " - " + curAppointment.ticketline_units;

                            // The number of text lines follows the visible covered rows. One row
                            // shows the name; two add the reference and type name; three or more
                            // also add the first ticket line. Each line is clipped to the cell
                            // width, and lines two and three fall in the rows below, which belong
                            // to the same appointment.
                            if (textRowN == 1) drawDetails1line(canvas, rect, paintStrokeBlack, textWhat);
                            else if (textRowN == 2) drawDetails2line(canvas, rect, paintStrokeBlack, textWhat, curAppointment.customer_reference + " " + parent.getTypeName(curAppointment.type));
                            else
                            {
                                String ticketlineFirst = curAppointment.ticketline_first;
                                // An ellipsis after the first ticket line shows that there is more
                                // than one unit.
                                if (curAppointment.ticketline_units > 1) ticketlineFirst += '\u2026';
                                drawDetails3line(canvas, rect, paintStrokeBlack, textWhat, curAppointment.customer_reference + " " + parent.getTypeName(curAppointment.type), ticketlineFirst);
                            }
                        }
                    }
                }
            }
        }

        // Draw the vertical grids
        for (int c = 0; c < columnCount; c++)
        {
            // c runs from 0 to columnCount - 1, so the left edge and every inner boundary get a
            // line; the right edge comes from the border drawn last.
            canvas.drawLine(c * columnWidth, 0, c * columnWidth, rowCount * rowHeight, paintStrokeBlack);
        }

        // Paint the current position (or rather the current time's close "enough")
        Calendar now = Calendar.getInstance();
        // Minutes are floored to the quarter, so 14:37 becomes 14:30. Only hour and minute are
        // matched, so the band appears on whichever date is shown.
        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int nowMinute = (now.get(Calendar.MINUTE) / 15) * 15;
        for (int r = 1; r < rowCount; r++)
        {
            if ( (rowOffset + r - 1) >= timeSlots.size() ) break;
            if (timeSlots.get(rowOffset+r-1).hour == nowHour && timeSlots.get(rowOffset+r-1).minute == nowMinute)
            {
                // A one-pixel inset at the top and bottom leaves the row's grid lines unshaded.
                canvas.drawRect(0, (r * rowHeight) + 1, columnCount * columnWidth, ((r+1) * rowHeight) - 1, paintSolidHighlight);
            }
        }

        // Stroke-only border around the used area, columnCount × columnWidth wide and rowCount ×
        // rowHeight high.
        canvas.drawRect(0,0, columnCount * columnWidth, rowCount * rowHeight, paintStrokeBlack);
    }

    /**
     * Reads the schedule's start string for the weekday of the shown date and parses it as
     * hour:minute, so "08:30" gives 8 and 30. Any failure is caught and gives -1:-1, which every
     * compare helper treats as never matching. Failures include a null string, no colon, or
     * non-digits.
     */
    private TimeSlot getScheduleStartTime(Db.Schedule schedule)
    {
        String specificStartTime = "";
        TimeSlot newStartTime = new TimeSlot();

        int dayOfWeek;
        Calendar now = Calendar.getInstance();
        // Only the date fields set here decide the weekday; the leftover seconds from
        // getInstance() do not matter.
        now.set(year, month, day, 0, 0);
        dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek)
        {
            case Calendar.SUNDAY: { specificStartTime = schedule.sun_start; break; }
            case Calendar.MONDAY: { specificStartTime = schedule.mon_start; break; }
            case Calendar.TUESDAY: { specificStartTime = schedule.tue_start; break; }
            case Calendar.WEDNESDAY: { specificStartTime = schedule.wed_start; break; }
            case Calendar.THURSDAY: { specificStartTime = schedule.thu_start; break; }
            case Calendar.FRIDAY: { specificStartTime = schedule.fri_start; break; }
            case Calendar.SATURDAY: { specificStartTime = schedule.sat_start; break; }
        }

        try
        {
            String[] timeSplit = specificStartTime.split(":");
            newStartTime.hour = Integer.parseInt(timeSplit[0]);
            newStartTime.minute = Integer.parseInt(timeSplit[1]);
        }
        catch (Exception e)
        {
            newStartTime.hour = -1;
            newStartTime.minute = -1;
        }
        return newStartTime;
    }

    /**
     * Same lookup and parsing as getScheduleStartTime(), but using the weekday's end string. The
     * end is exclusive in every range test.
     */
    private TimeSlot getScheduleEndTime(Db.Schedule schedule)
    {
        String specificEndTime = "";
        TimeSlot newEndTime   = new TimeSlot();

        int dayOfWeek;
        Calendar now = Calendar.getInstance();
        now.set(year, month, day, 0, 0);
        dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek)
        {
            case Calendar.SUNDAY: { specificEndTime = schedule.sun_end; break; }
            case Calendar.MONDAY: { specificEndTime = schedule.mon_end; break; }
            case Calendar.TUESDAY: { specificEndTime = schedule.tue_end; break; }
            case Calendar.WEDNESDAY: { specificEndTime = schedule.wed_end; break; }
            case Calendar.THURSDAY: { specificEndTime = schedule.thu_end; break; }
            case Calendar.FRIDAY: { specificEndTime = schedule.fri_end; break; }
            case Calendar.SATURDAY: { specificEndTime = schedule.sat_end; break; }
        }
        try
        {
            String[] timeSplit = specificEndTime.split(":");
            newEndTime.hour = Integer.parseInt(timeSplit[0]);
            newEndTime.minute = Integer.parseInt(timeSplit[1]);
        }
        catch (Exception e)
        {
            newEndTime.hour = -1;
            newEndTime.minute = -1;
        }
        return newEndTime;
    }

    /**
     * Parses the appointment's start as hour:minute with the same -1 fallback. No date is read, so
     * an appointment matches by time of day only.
     */
    private TimeSlot getAppointmentStartTime(HostAppointment.Appointment appointment)
    {
        TimeSlot newStartTime = new TimeSlot();

        try
        {
            String[] timeSplit = appointment.start.split(":");
            newStartTime.hour = Integer.parseInt(timeSplit[0]);
            newStartTime.minute = Integer.parseInt(timeSplit[1]);
        }
        catch (Exception e)
        {
            newStartTime.hour = -1;
            newStartTime.minute = -1;
        }
        return newStartTime;
    }

    /**
     * End counterpart of getAppointmentStartTime(); the slot at the end time itself falls outside
     * the appointment.
     */
    private TimeSlot getAppointmentEndTime(HostAppointment.Appointment appointment)
    {
        TimeSlot newEndTime   = new TimeSlot();

        try
        {
            String[] timeSplit = appointment.end.split(":");
            newEndTime.hour = Integer.parseInt(timeSplit[0]);
            newEndTime.minute = Integer.parseInt(timeSplit[1]);
        }
        catch (Exception e)
        {
            newEndTime.hour = -1;
            newEndTime.minute = -1;
        }
        return newEndTime;
    }

    /**
     * Exact hour and minute match, used to find an appointment's start row. It is false whenever
     * either side is unparsed.
     */
    private boolean compareTimeSlotsEQ(TimeSlot lhs, TimeSlot rhs)
    {
        if (lhs.hour == -1 || lhs.minute == -1) return false;
        if (rhs.hour == -1 || rhs.minute == -1) return false;
        if (lhs.hour == rhs.hour && lhs.minute == rhs.minute)
        {
            return true;
        }
        return false;
    }

    // LHS is greater than or equal to RHS
    private boolean compareTimeSlotsGT(TimeSlot lhs, TimeSlot rhs)
    {
        // Together with compareTimeSlotsLT() this forms the half-open test start <= slot < end
        // used for schedules, appointments and taps. For example, slot 09:00 against start 09:00
        // is true. A -1 on either side gives false.
        if (lhs.hour == -1 || lhs.minute == -1) return false;
        if (rhs.hour == -1 || rhs.minute == -1) return false;
        if (lhs.hour >  rhs.hour)
        {
            return true;
        }
        if (lhs.hour ==  rhs.hour)
        {
            if (lhs.minute >= rhs.minute) return true;
        }
        return false;
    }

    // LHS is less than RHS
    private boolean compareTimeSlotsLT(TimeSlot lhs, TimeSlot rhs)
    {
        // Strict, so a slot equal to the end time is outside the range. Hours are compared first,
        // then minutes: 09:45 < 10:00 is true by the hour test, and 09:45 < 09:45 is false.
        if (lhs.hour == -1 || lhs.minute == -1) return false;
        if (rhs.hour == -1 || rhs.minute == -1) return false;
        if (lhs.hour < rhs.hour)
        {
            return true;
        }
        if (lhs.hour ==  rhs.hour)
        {
            if (lhs.minute < rhs.minute) return true;
        }
        return false;
    }

    /**
     * Writes one left-aligned line near the top of rect. The height of "X" plus 2 pixels is the
     * line pitch and also the first baseline offset. breakText() cuts the text to the rect width
     * less 4 pixels, leaving 2 on each side.
     */
    private void drawDetails1line(Canvas canvas, Rect rect, Paint paint, String line1)
    {
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        paint.getTextBounds("X", 0, 1, bounds);
        int n1 = paint.breakText(line1, true, (float)rect.width()-4, null);
        canvas.drawText(line1, 0, n1, rect.left + 2, rect.top + ((bounds.height()+2) * 1), paint);
    }

    /**
     * Like drawDetails1line() with a second line one pitch lower; each line is clipped separately.
     */
    private void drawDetails2line(Canvas canvas, Rect rect, Paint paint, String line1, String line2)
    {
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        paint.getTextBounds("X", 0, 1, bounds);
        int n1 = paint.breakText(line1, true, (float)rect.width()-4, null);
        canvas.drawText(line1, 0, n1, rect.left + 2, rect.top + ((bounds.height()+2) * 1), paint);
        int n2 = paint.breakText(line2, true, (float)rect.width()-4, null);
        canvas.drawText(line2, 0, n2, rect.left + 2, rect.top + ((bounds.height()+2) * 2), paint);
    }

    /**
     * Three lines at baselines one, two and three pitches below rect.top. The caller passes a
     * one-row rect, so the later lines are drawn below it.
     */
    private void drawDetails3line(Canvas canvas, Rect rect, Paint paint, String line1, String line2, String line3)
    {
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        paint.getTextBounds("X", 0, 1, bounds);
        int n1 = paint.breakText(line1, true, (float)rect.width()-4, null);
        canvas.drawText(line1, 0, n1, rect.left + 2, rect.top + ((bounds.height()+2) * 1), paint);
        int n2 = paint.breakText(line2, true, (float)rect.width()-4, null);
        canvas.drawText(line2, 0, n2, rect.left + 2, rect.top + ((bounds.height()+2) * 2), paint);
        int n3 = paint.breakText(line3, true, (float)rect.width()-4, null);
        canvas.drawText(line3, 0, n3, rect.left + 2, rect.top + ((bounds.height()+2) * 3), paint);
    }

    /**
     * Left-aligned single line centred vertically, with the baseline half an "X" height below the
     * rect's middle.
     */
    private void drawRectTextLeft(Canvas canvas, Rect rect, Paint paint, String text)
    {
        paint.setTextAlign(Paint.Align.LEFT);
        Rect bounds = new Rect();
        paint.getTextBounds("X", 0, 1, bounds);
        int n = paint.breakText(text, true, (float)rect.width()-4, null);
        canvas.drawText(text, 0, n, (float)rect.left + 2, rect.exactCenterY() + (bounds.height() / 2), paint);
    }

    /**
     * Centres text both ways: with CENTER alignment x is the rect's middle, and the baseline sits
     * half the full text's bound height below the vertical middle. breakText() counts how many
     * leading characters fit in the width less 4 pixels, and only those are drawn, so long names
     * are cut rather than wrapped.
     */
    private void drawRectTextCenter(Canvas canvas, Rect rect, Paint paint, String text)
    {
        paint.setTextAlign(Paint.Align.CENTER);
        int n = paint.breakText(text, true, (float)rect.width()-4, null);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, 0, n, rect.exactCenterX(), rect.exactCenterY() + (bounds.height() / 2), paint);
    }

    /**
     * Labels hour slots in 12-hour form and quarter slots by their minutes alone. 00:00 gives "12
     * AM", 12:00 gives "12 PM", 13:00 gives "1 PM", 09:00 gives "9 AM", and 13:15 gives just "15".
     */
    private String formatTime(int hour, int minute)
    {
        if (minute == 0)
        {
            if (hour == 0) return "12 AM";
            if (hour == 12) return "12 PM";
            if (hour >= 12) return String.format("%d PM", hour-12);
            return String.format("%d AM", hour);
        }
        else
        {
            return String.format("%d", minute);
        }
    }

}
