/*
 * Extends the commons-lang StopWatch so that each split also records a nanoTime mark. Callers can
 * then read the time since the latest split as well as the split time. It also flags a watch as
 * once or multi-segment.
 */
package kd.hr.hbp.common.util.time;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 一个计时器
 * <p/>
 *
 * 该类继承`apache-commons`的{@link StopWatch}，并重写了{@code split}方法，
 * 记录最近一次分割的时间点, 相较于{@link StopWatch}可以获取两次分割之间的间隔时间
 */
public class HRTimeWatch extends StopWatch{

    private boolean isOnce = false;
    private boolean isSplit = false;
    private long splitTime;

    /**
     * <p><b> 分割计时，检查点，此方法已被重写 </b></p>
     * <p>除父类的分割外，还会记录本次分割的时间点，用于计算与下次分割之间的间隔
     */
    @Override
    public void split() {
        super.split();
        this.isSplit = true;
        this.splitTime = System.nanoTime();
    }

    /**
     * Only meaningful after split has run; before that splitTime is 0 and the result is the raw
     * nanoTime value.
     */
    public long getIntervalNanoTime(){
        return System.nanoTime() - this.splitTime;
    }

    public long getIntervalTime(){
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return this.getIntervalNanoTime() / 1000000;
    }

    /**
     * 是否只是一次耗时统计
     */
    public boolean isOnce() {
        return isOnce;
    }

    /**
     * 设置计时器是一次耗时统计还是多次耗时统计
     */
    public void setOnce(boolean once) {
        isOnce = once;
    }


    public boolean isSplit() {
        return this.isSplit;
    }

    public static HRTimeWatch createStarted(){
        return createStarted(false);
    }

    public static HRTimeWatch createStarted(boolean isOnce) {
        HRTimeWatch watch = new HRTimeWatch();
        watch.setOnce(isOnce);
        watch.start();
        return watch;
    }
}
