package kd.hr.hbp.common.util.time;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 *
 * <p><b> 耗时统计帮助类 </b></p>
 * <p/>
 * <p><b> @ Description    ： </b></p>
 * <p>
 *     耗时统计帮助类.
 * </p>
 * <p/>
 * <p><b> 使用方式 ：start -> logCost/cost -> ...... -> logCost/cost -> 统计结果 </b></p>
 *
 <div style="border:1px solid red;"> Code Snippet :
     <p><strong><span style="color: rgb(51,51,51);">create -> nestedStart -> logCost* -> logCost/cost</span><p/>
     <p><strong>CostTimeHelper costTime = CostTimeHelper.create();<p/>
     <p><strong>costTime.nestedStart();<p/>
     <p><strong>costTime.logCost();</p>
     <p><strong>costTime.nestedStart();</p>
     <p><strong>costTime.logCost("breakPoint1", false, "Test1");</p>
     <p><strong>costTime.cost();</p>
     <p><strong>*[0..*] times</strong><p/>
 </div>
 <div style="border:1px solid red;"> Code Snippet : 仅需要总计耗时
     <p><strong><span style="color: rgb(51,51,51);">logCost</span><p/>
     <p><strong>CostTimeHelper costTime = CostTimeHelper.create();<p/>
     <p><strong>...... business like logics ......<p/>
     <p><strong>costTime.logCost("test", null);                        // 方法1
     <p><strong>costTime.logCost("test");                              // 方法2
     <p><strong>System.out.println(costTime.getTotalCostTime(true));   // 方法3
 </div>
 */
public final class CostTimeHelper{

    /**
     * 日志
     */
    private final Log log;
    /**
     * 总耗时计时器
     */
    private final HRTimeWatch allTimeWatch;
    /**
     * 嵌套计时器
     */
    private final LinkedList<HRTimeWatch> nestedWatches = Lists.newLinkedList();
    /**
     * 所有关键点/断点/事件的耗时记录 <br>
     * 目前使用key覆盖的方式进行多次耗时统计，如果需要一个key提供多条耗时统计记录，可以修改该成员及其相关方法
     */
    private final Map<String/*breakPoint*/, Long/*cost time(ms)*/> timeCostMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 创建耗时帮助类, 使用默认Log写出器
     * <p>总耗时计为一次性计时器
     *
     * @return 耗时帮助类
     */
    public static CostTimeHelper create(){
        return new CostTimeHelper();
    }

    /**
     * 创建耗时帮助类, 使用默认Log写出器
     * <p>使用一次性的`总耗时计`
     *
     * @return 耗时帮助类
     */
    public static CostTimeHelper createOnce(){
        return new CostTimeHelper(true);
    }

    /**
     * 创建耗时帮助类, 使用指定的Class创建Log写出器
     * <p>总耗时计为一次性计时器
     *
     * @param clazz Log写出器
     * @return 耗时帮助类
     */
    public static CostTimeHelper create(Class<?> clazz){
        return new CostTimeHelper(clazz);
    }

    /**
     * 创建耗时帮助类, 使用指定的Class创建Log写出器
     * <p>使用一次性的`总耗时计`
     *
     * @param clazz Log写出器
     * @return 耗时帮助类
     */
    public static CostTimeHelper createOnce(Class<?> clazz){
        return new CostTimeHelper(clazz, true);
    }

    /**
     * 开始一次新的计时.开始该次计时之后就可以使用 {@link CostTimeHelper#cost()} 或
     * {@link CostTimeHelper#cost(String, boolean)} 进行小段耗时计算，也可以使用 {@link CostTimeHelper#cost()} 结束该次耗时
     */
    public void nestedStart(){
        this.nestedStart(true);
    }

    /**
     * 开始一次新的计时.开始该次计时之后就可以使用 {@link CostTimeHelper#cost()} 或
     * {@link CostTimeHelper#cost(String, boolean)} 进行小段耗时计算，也可以使用 {@link CostTimeHelper#cost()} 结束该次耗时
     *
     * @param once 该次统计耗时的属性，是一次性还是多段耗时
     */
    public void nestedStart(boolean once){
        // 创建并且启动一个时间计
        HRTimeWatch nestedWatch = HRTimeWatch.createStarted(once);
        // 添加到集合中保存
        this.nestedWatches.push(nestedWatch);
    }

    /**
     * 获取本次计时开始到现在的耗时。如果根据该时间点需要进行特别的日志输出或用作其它用途时可以使用该方法。
     * <p>特别注意，该方法会结束计时
     *
     * @return 耗时耗时（毫秒）,如果调用错误就返回0ms
     */
    public long cost() {
        return this.cost(null, /*continue flag*/false);
    }

    /**
     * 获取本次计时开始到现在的耗时。如果根据该时间点需要进行特别的日志输出或用作其它用途时可以使用该方法。
     * <p>特别注意，该方法会结束计时
     *
     * @param breakPointKey 断点key，如果不为空会将断点存入关键点Map中
     * @param isContinue 是否继续记录耗时
     * @return 耗时（毫秒）,如果调用错误就返回0ms
     */
    public long cost(String breakPointKey, boolean isContinue) {
        long nestedTime;

        // The most recent nestedStart watch is at the head of the stack and is served first.
        HRTimeWatch watch = this.nestedWatches.peek();
        if(watch == null){ // 没有嵌套计时器时使用总耗时计
            // Without nested watches, only a one-shot total watch can answer. A multi-split total
            // watch logs an error and yields 0.
            if(!this.allTimeWatch.isOnce()){
                this.log.error("nestWatch is empty!");
                return 0;
            }
            // A one-shot total watch can be costed only once; later calls return 0.
            if(this.allTimeWatch.isStopped()){
                this.log.error("CostTimeHelper is stop!");
                return 0;
            }
            this.allTimeWatch.stop();
            nestedTime = this.allTimeWatch.getTime();
        }else{
            if(watch.isStopped()) {
                this.log.error("nestWatch is stop!");
                return 0;
            }
            if(watch.isOnce()) {
                watch.stop();
                nestedTime = watch.getTime();
                // One-shot nested watches are popped after stopping, so the next call falls to the
                // outer watch.
                this.nestedWatches.removeFirst();
            }else{
                // On a multi-split watch the first call returns time since start. Later calls
                // return time since the previous split. Example: calls at 100 ms and 250 ms give
                // 100 and 150.
                if(watch.isSplit()){
                    nestedTime = watch.getIntervalTime();
                    watch.split();
                    // Passing isContinue false ends a multi-split watch only after it has split at
                    // least once; the first call always leaves it running.
                    if(!isContinue) {
                        watch.stop();
                        this.nestedWatches.removeFirst();
                    }
                }else {
                    watch.split();
                    nestedTime = watch.getSplitTime();
                }
            }
        }

        // A repeated key overwrites its earlier time.
        if(HRStringUtils.isNotEmpty(breakPointKey)){
            this.timeCostMap.put(breakPointKey, nestedTime);
        }

        return nestedTime;
    }

    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印。
     */
    public void logCost() {
        long costTime = cost();
        String costInfo = String.format("COST TIME：%d ms", costTime);
        // Costs above 500 ms are logged at warn level, all others at info.
        if(costTime > 500L)
            this.log.warn(costInfo);
        else
            this.log.info(costInfo);
    }


    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印。
     *
     * <p>特别注意：会将此次记录到断点Map中
     *
     * @param breakPointKey 断点key，会将断点存入关键点Map中
     */
    public void logCost(String breakPointKey) {
        logCost(breakPointKey, false, null);
    }

    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印。
     *
     * <p>特别注意：会将此次记录到断点Map中
     *
     * @param breakPointKey 断点key
     * @param isContinue 是否继续记录耗时
     */
    public void logCost(String breakPointKey, boolean isContinue) {
        logCost(breakPointKey, isContinue, null);
    }

    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印。
     * <p>特别注意：会将此次记录到断点Map中
     *
     * @param breakPointKey 断点key
     * @param logDesc 日志信息前缀
     */
    public void logCost(String breakPointKey, String logDesc) {
        logCost(breakPointKey, false, logDesc);
    }

    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印。
     * <p>特别注意：会将此次记录到断点Map中
     *
     * @param breakPointKey 断点key
     * @param isContinue 是否继续记录耗时
     * @param logDesc 日志信息前缀
     */
    public void logCost(String breakPointKey, boolean isContinue, String logDesc) {
        long costTime = cost(breakPointKey, isContinue);
        String costInfo;
        if(logDesc != null)
            costInfo = logDesc.concat(String.format(" [COST TIME：%d ms]", costTime));
        else
            costInfo = String.format(" [COST TIME：%d ms]", costTime);
        if(costTime > 500L)
            this.log.warn(costInfo);
        else
            this.log.info(costInfo);
    }


    /**
     * 获取本次计时开始到现在的耗时,并且使用Log类进行打印，日志中带有断点key。key为空时不做处理
     *
     * <p>特别注意：会将此次记录到断点Map中
     *
     * @param breakPointKey 断点key，会将断点存入关键点Map中
     */
    public void logCostKey(String breakPointKey, boolean isContinue, String logDesc) {
        // Blank keys are ignored entirely, so the timer is not consumed.
        if (StringUtils.isBlank(breakPointKey)) {
            return;
        }
        long costTime = cost(breakPointKey, isContinue);
        String costInfo = String.format(" [%s]:", breakPointKey);
        if(logDesc != null)
            costInfo = costInfo.concat(logDesc.concat(String.format(" [COST TIME：%d ms]", costTime)));
        else
            costInfo = costInfo.concat(String.format(" [COST TIME：%d ms]", costTime));
        if(costTime > 500L)
            this.log.warn(costInfo);
        else
            this.log.info(costInfo);
    }


    /**
     * 获取最大耗时
     *
     * @return 最大耗时的keyAndValue
     */
    public Map.Entry<String/*key*/, Long/*cost*/> getMaxCost(){
        // The comparator casts the long difference to int, which can overflow for differences
        // beyond about 24 days of milliseconds. An empty map gives null.
        return this.timeCostMap.entrySet().stream().max((o1, o2)->(int)(o1.getValue() - o2.getValue())).orElse(null);
    }

    /**
     * 获取最大耗时的字符串形式
     * @return 最大耗时的字符串形式
     */
    public String getMaxCostStr(){
        Map.Entry<String/*key*/, Long/*cost*/> maxCost = getMaxCost();
        if(maxCost != null)
            return MessageFormat.format("{0}_cost_max_time_is_{1}", maxCost.getKey(), maxCost.getValue());
        else
            return "time_watch_is_empty";
    }

    /**
     * 获取耗时map
     *
     * @return 耗时map
     */
    public List<Map.Entry<String, Long>> getCostTimeMap(){
        // Entries are sorted by ascending cost, with the same int-cast comparison as getMaxCost.
        return this.timeCostMap.entrySet().stream().sorted((o1, o2)->(int)(o1.getValue() - o2.getValue())).collect(Collectors.toList());
    }

    /**
     * 获取总耗时
     *
     * @return 总耗时
     */
    public long getTotalCostTime(){
        return getTotalCostTime(false);
    }

    /**
     * 获取总耗时
     *
     * @param isStop 是否停止该计时器
     *
     * @return 总耗时
     */
    public long getTotalCostTime(boolean isStop){
        long totalNestedTime;
        if(isStop) {
            // Stopping is guarded because StopWatch.stop throws on an already stopped watch.
            if(!this.allTimeWatch.isStopped())
                this.allTimeWatch.stop();

            for (StopWatch stopWatch : this.nestedWatches) {
                if(!stopWatch.isStopped()){
                    stopWatch.stop();
                }
            }
            // All nested watches are discarded, so later cost() calls rely only on the total
            // watch.
            this.nestedWatches.clear();

            totalNestedTime = this.allTimeWatch.getTime();
        }else if(this.allTimeWatch.isStopped()) {
            // split() on a stopped watch throws IllegalStateException from StopWatch, so a stopped
            // watch returns its final time instead.
            totalNestedTime = this.allTimeWatch.getTime();
        }else {
            this.allTimeWatch.split();
            totalNestedTime = this.allTimeWatch.getSplitTime();
        }

        return totalNestedTime;
    }
    
    private CostTimeHelper() {
        this(true);
    }

    private CostTimeHelper(Class<?> clazz) {
        this(clazz, true);
    }

    private CostTimeHelper(boolean once){
        this(CostTimeHelper.class, once);
    }

    /**
     * The total watch starts at construction time, so everything after create is counted.
     */
    private CostTimeHelper(Class<?> clazz, boolean once) {
        this.allTimeWatch = HRTimeWatch.createStarted(once);
        this.log = LogFactory.getLog(clazz);
    }
}
