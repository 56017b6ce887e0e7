/*
 * Computes set operations on time ranges of TimePeriod objects: overlap tests, intersection,
 * subtraction and merging of a list into disjoint ranges. Most operations build on
 * checkTimePeriodIntersection, which sorts a pair into a numeric relation code; the subtraction
 * and intersection methods branch on that code. A range counts as valid only when both ends are
 * set and the end is strictly after the start, and invalid ranges fall into the -1 code. Two
 * overlap tests differ on purpose: the code-based one treats ranges that only touch at an endpoint
 * as disjoint, while the merge step treats them as joined. Several methods sort or extend the
 * lists they are given in place.
 */
package kd.hr.hbp.common.util.time;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class TimePeriodCalcUtils {
    /**
     * Written only when checkTimePeriodIntersection reaches its uncovered code 6.
     */
    private static final Log log = LogFactory.getLog(TimePeriodCalcUtils.class);

    /**
     * 获取两个时间段列表的交集列表
     *
     * @param timePeriodsAs 时间段列表A
     * @param timePeriodsBs 时间段列表B
     * @return
     */
    private static List<TimePeriod> getTimePeriodListIntersection(List<TimePeriod> timePeriodsAs, List<TimePeriod> timePeriodsBs) {
        // Every pair of A and B is tested, so the cost is size(A) times size(B); pairs that do not
        // overlap or only touch give null and are dropped.
        List<TimePeriod> timePeriodsSubtract = new ArrayList<>();
        for (TimePeriod timePeriodsA : timePeriodsAs) {
            for (TimePeriod timePeriodsB : timePeriodsBs) {
                TimePeriod timeIntersection = getTimePeriodIntersection(timePeriodsA, timePeriodsB);
                addTimeList(timePeriodsSubtract, timeIntersection);
            }
        }
        return timePeriodsSubtract;
    }

    /**
     * 获取两个时间段列表的差集列表
     *
     * @param timePeriodsAs 时间段列表A
     * @param timePeriodsBs 时间段列表B
     * @return
     */
    private static List<TimePeriod> getTimePeriodListSubtract(List<TimePeriod> timePeriodsAs, List<TimePeriod> timePeriodsBs) {
        List<TimePeriod> timePeriodsSubtract = new ArrayList<>();
        // With nothing to subtract, the caller's own list A is returned as is: it is not merged or
        // copied.
        if (timePeriodsBs.size() == 0) {
            return timePeriodsAs;
        }
        if (timePeriodsAs.size() == 0) {
            return timePeriodsSubtract;
        }
        // Both lists are merged into sorted, disjoint ranges first, and the caller's lists are
        // re-sorted in place. The gap builder used by the per-range subtraction depends on B
        // having no overlapping ranges.
        timePeriodsAs = unionTimePeriod(timePeriodsAs);
        timePeriodsBs = unionTimePeriod(timePeriodsBs);
        for (TimePeriod timePeriodsAi : timePeriodsAs) {
            // A null result means this merged A range is fully covered by some B range; the list
            // overload of addTimeList skips it.
            addTimeList(timePeriodsSubtract, getTimePeriodSubtract(timePeriodsAi, timePeriodsBs));
        }
        return timePeriodsSubtract;
    }

    /**
     * 计算一个时间段与一个时间段列表的差集结果 A:{{1,10}} B:{{1,3},{5,7},{9,10}},结果为:{{3,5},{7,9}} A:{{1,10}}
     * B:{{5,7},{9,10},{10,12}},结果为{{1,5},{7,9}} A:{{1,10}} B:{{0,1},{9,10},{10,12}},结果为{{1,9}}
     *
     * @param timePeriod     第一个时间段
     * @param timePeriodList 多个时间段
     * @return
     */
    public static List<TimePeriod> getTimePeriodSubtract(TimePeriod timePeriod, List<TimePeriod> timePeriodList) {
        List<TimePeriod> resTimePeriod = new ArrayList<>();
        // Sorts the caller's list in place. This matters because trimming below only works when
        // the periods arrive in start order.
        timePeriodList.sort(Comparator.comparing(TimePeriod::getStartTime));
        // Working copy; each period that has been handled is taken out of it, so only ranges lying
        // strictly inside timePeriod are left.
        List<TimePeriod> timePeriodListMem = new ArrayList<TimePeriod>(timePeriodList);
        List<TimePeriod> resTimePeriodRemove = new ArrayList<>();
        for (TimePeriod period : timePeriodList) {
            // timePeriod is reassigned as periods trim it, so each later period is classified
            // against the already trimmed range.
            int type = checkTimePeriodIntersection(timePeriod, period);
            // Disjoint periods have no effect on the result and are only dropped from the copy.
            if (type == 0) {
                resTimePeriodRemove.add(period);
            }
            // A partial overlap trims one side and leaves a single piece, so get(0) is enough.
            if (type == 1 || type == 2) {
                timePeriod = getTimePeriodSubtract(timePeriod, period).get(0);
                resTimePeriodRemove.add(period);
            }
            // A contained period that shares an edge also leaves just one piece. Example: A
            // {1,10}, B {1,3} gives {3,10}. A contained period that shares no edge stays in the
            // copy and is cut out later.
            if (type == 3 && (timePeriod.getStartTime().toInstant().equals(period.getStartTime().toInstant())
                || timePeriod.getEndTime().toInstant().equals(period.getEndTime().toInstant()))) {
                timePeriod = getTimePeriodSubtract(timePeriod, period).get(0);
                resTimePeriodRemove.add(period);
            }
            // A period that covers all of the remaining range leaves nothing, and null is returned
            // at once instead of an empty list.
            if (type == 4 || type == 5) {
                return null;
            }
        }

        // Trace of A {1,10}, B {1,3},{5,7},{9,10}: {1,3} trims A to {3,10}, {5,7} stays, and
        // {9,10} trims A to {3,9}. The copy then holds only {5,7}.
        timePeriodListMem.removeAll(resTimePeriodRemove);
        if (timePeriodListMem.size() == 0) {
            resTimePeriod.add(timePeriod);
        } else {
            // Continuing the trace: {3,9} minus {5,7} gives {3,5} and {7,9}.
            resTimePeriod.addAll(getTimePeriodSubtractAFullB(timePeriod, timePeriodListMem));
        }
        return resTimePeriod;
    }

    /**
     * 两个数组存在完全包含关系的差集运算
     *
     * @param timePeriod
     * @param timePeriodList
     * @return
     */
    private static List<TimePeriod> getTimePeriodSubtractAFullB(TimePeriod timePeriod, List<TimePeriod> timePeriodList) {
        // Needs a non-empty list, sorted by start, whose ranges do not overlap and lie inside
        // timePeriod. n holes always give n+1 gaps.
        List<TimePeriod> resTimePeriod = new ArrayList<>(timePeriodList.size() + 1);
        TimePeriod subTimePeriodFirst = new TimePeriod();
        subTimePeriodFirst.setStartTime(timePeriod.getStartTime());
        // The first gap runs from the outer start to the first hole. Example: {1,10} with holes
        // {3,4},{6,7} gives {1,3},{4,6},{7,10}.
        subTimePeriodFirst.setEndTime(timePeriodList.get(0).getStartTime());
        resTimePeriod.add(subTimePeriodFirst);
        // Each middle gap runs from one hole's end to the next hole's start.
        for (int m = 0; m < timePeriodList.size() - 1; m++) {
            TimePeriod subTimePeriod = new TimePeriod();
            subTimePeriod.setStartTime(timePeriodList.get(m).getEndTime());
            subTimePeriod.setEndTime(timePeriodList.get(m + 1).getStartTime());
            resTimePeriod.add(subTimePeriod);
        }
        TimePeriod subTimePeriodEnd = new TimePeriod();
        // The last gap runs from the last hole's end to the outer end.
        subTimePeriodEnd.setStartTime(timePeriodList.get(timePeriodList.size() - 1).getEndTime());
        subTimePeriodEnd.setEndTime(timePeriod.getEndTime());
        resTimePeriod.add(subTimePeriodEnd);
        return resTimePeriod;
    }

    /**
     * 往时间段列表中添加时间
     *
     * @param timeList
     * @param time
     * @return
     */
    private static List<TimePeriod> addTimeList(List<TimePeriod> timeList, TimePeriod time) {
        // Null stands for "no range" here, for example from getTimePeriodIntersection, so it is
        // skipped.
        if (time != null) {
            timeList.add(time);
        }
        return timeList;
    }

    /**
     * 往时间段列表中添加列表
     *
     * @param timeListA
     * @param timeListB
     * @return
     */
    private static List<TimePeriod> addTimeList(List<TimePeriod> timeListA, List<TimePeriod> timeListB) {
        if (timeListB != null && timeListB.size() > 0) {
            // Mutates timeListB: elements of B that equals() matches to something already in A are
            // removed from B before the rest are appended to A.
            timeListB.removeAll(timeListA);
            timeListA.addAll(timeListB);
        }
        return timeListA;
    }

    /**
     * 用B时间段裁剪A时间段的结果
     *
     * @param timePeriodsA 时间段A
     * @param timePeriodsB 时间段B
     * @return
     */
    public static List<TimePeriod> getTimePeriodSubtract(TimePeriod timePeriodsA, TimePeriod timePeriodsB) {
        List<TimePeriod> timePeriodsSubtract = new ArrayList<>();
        int intersection = checkTimePeriodIntersection(timePeriodsA, timePeriodsB);
        // The A-within-B and identical cases (4 and 5) leave nothing and give null, as do invalid
        // input (-1). Code 6 falls through all branches and gives an empty list.
        if (intersection == -1 || intersection == 5 || intersection == 4) {
            timePeriodsSubtract = null;
        } else if (intersection == 0) {
            // The result holds the same A instance, not a copy.
            timePeriodsSubtract.add(timePeriodsA);
        } else if (intersection == 1) {
            // A starts inside B and ends after it, so the part of A after B's end is kept.
            TimePeriod subtractTime = new TimePeriod();
            subtractTime.setStartTime(timePeriodsB.getEndTime());
            subtractTime.setEndTime(timePeriodsA.getEndTime());
            timePeriodsSubtract.add(subtractTime);
        } else if (intersection == 2) {
            TimePeriod subtractTime = new TimePeriod();
            subtractTime.setStartTime(timePeriodsA.getStartTime());
            subtractTime.setEndTime(timePeriodsB.getStartTime());
            timePeriodsSubtract.add(subtractTime);
        } else if (intersection == 3) {
            // Instants are compared, so Date values of different subclasses match when they mark
            // the same moment. A shared start edge means no left piece: A {1,10} minus B {1,5}
            // gives only {5,10}.
            if (!timePeriodsA.getStartTime().toInstant().equals(timePeriodsB.getStartTime().toInstant())) {
                TimePeriod subtractTimeOne = new TimePeriod();
                subtractTimeOne.setStartTime(timePeriodsA.getStartTime());
                subtractTimeOne.setEndTime(timePeriodsB.getStartTime());
                timePeriodsSubtract.add(subtractTimeOne);
            }
            if (!timePeriodsA.getEndTime().toInstant().equals(timePeriodsB.getEndTime().toInstant())) {
                TimePeriod subtractTimeTwo = new TimePeriod();
                subtractTimeTwo.setStartTime(timePeriodsB.getEndTime());
                subtractTimeTwo.setEndTime(timePeriodsA.getEndTime());
                timePeriodsSubtract.add(subtractTimeTwo);
            }
        }
        return timePeriodsSubtract;
    }

    /**
     * 两个时间段交集计算
     *
     * @param timePeriodsA
     * @param timePeriodsB
     * @return
     */
    public static TimePeriod getTimePeriodIntersection(TimePeriod timePeriodsA, TimePeriod timePeriodsB) {
        TimePeriod timePeriodsIntersection = null;
        boolean checkInterSection = checkIsTimePeriodIntersection(timePeriodsA, timePeriodsB);
        if (checkInterSection) {
            // Overlap runs from the later of the two starts to the earlier of the two ends.
            // Example: {2,7} and {4,8} give {4,7}.
            Date sectionStartTime = getMaxOrMinDate(1, timePeriodsA.getStartTime(), timePeriodsB.getStartTime());
            Date sectionEndTime = getMaxOrMinDate(-1, timePeriodsA.getEndTime(), timePeriodsB.getEndTime());
            timePeriodsIntersection = new TimePeriod();
            timePeriodsIntersection.setStartTime(sectionStartTime);
            timePeriodsIntersection.setEndTime(sectionEndTime);
        }
        return timePeriodsIntersection;
    }

    /**
     * 获取最大或者最小的日期 1返回最大的日期 -1返回最小的日期
     *
     * @param getType
     * @param dateA
     * @param dateB
     * @return
     */
    private static Date getMaxOrMinDate(int getType, Date dateA, Date dateB) {
        // Only 1 and -1 are handled; any other getType returns the current time. On equal dates, 1
        // returns dateA and -1 returns dateB.
        Date resDate = new Date();
        if (getType == 1) {
            if (dateA.compareTo(dateB) >= 0) {
                resDate = dateA;
            } else {
                resDate = dateB;
            }
        } else if (getType == -1) {
            if (dateA.compareTo(dateB) >= 0) {
                resDate = dateB;
            } else {
                resDate = dateA;
            }
        }

        return resDate;
    }

    /**
     * //-1:数据异常,无法分析 //0:两个时间段,不存在任何交集 //1:A的开始时间介于B之间 //2:B的开始时间介于A之间 //3:B在A内部(B内部不计算包含) //4:A在B内部(A内部不计算包含)
     * //5：两个完全包含,取任意一个时间段即可 //6:未覆盖的情况
     *
     * @param timePeriodsA
     * @param timePeriodsB
     * @return
     */
    public static int checkTimePeriodIntersection(TimePeriod timePeriodsA, TimePeriod timePeriodsB) {

        // Both ranges must be valid, or the result is -1.
        boolean checkA = checkTimePeriod(timePeriodsA);
        boolean checkB = checkTimePeriod(timePeriodsB);
        if (checkA && checkB) {
            boolean checkIntersection = checkIsTimePeriodIntersection(timePeriodsA, timePeriodsB);
            if (!checkIntersection) {
                // Ranges that only touch count as disjoint here, so {1,3} and {3,5} give 0.
                return 0;
            }
            Date aStartDate = timePeriodsA.getStartTime();
            Date aEndDate = timePeriodsA.getEndTime();
            Date bStartDate = timePeriodsB.getStartTime();
            Date bEndDate = timePeriodsB.getEndTime();
            // Identical ranges are tested first so they give 5 rather than 3 or 4.
            if (aStartDate.compareTo(bStartDate) == 0 && aEndDate.compareTo(bEndDate) == 0) {
                return 5;
            }

            // Containment includes shared edges and is tested before 4, so A {1,10} against B
            // {1,5} gives 3.
            if (aStartDate.compareTo(bStartDate) <= 0 && aEndDate.compareTo(bEndDate) >= 0) {
                return 3;
            }
            if (bStartDate.compareTo(aStartDate) <= 0 && bEndDate.compareTo(aEndDate) >= 0) {
                return 4;
            }
            // With containment ruled out, a start of A strictly inside B means A ends after B.
            if (aStartDate.compareTo(bStartDate) > 0 && aStartDate.compareTo(bEndDate) < 0) {
                return 1;
            }
            if (bStartDate.compareTo(aStartDate) > 0 && bStartDate.compareTo(aEndDate) < 0) {
                return 2;
            }
            // Any case the codes above do not match is logged and given 6.
            log.info("checkTimePeriodsIntersection not covered timePeriodsA :{},timePeriodsB {}", timePeriodsA.toString(), timePeriodsB.toString());
            return 6;
        }
        return -1;
    }

    /**
     * 判断两个时间段是否存在交集
     */
    private static boolean checkIsTimePeriodIntersection(TimePeriod timePeriodsA, TimePeriod timePeriodsB) {
        boolean checkResult = false;
        boolean checkA = checkTimePeriod(timePeriodsA);
        boolean checkB = checkTimePeriod(timePeriodsB);
        if (checkA && checkB) {
            Date aStartDate = timePeriodsA.getStartTime();
            Date aEndDate = timePeriodsA.getEndTime();
            Date bStartDate = timePeriodsB.getStartTime();
            Date bEndDate = timePeriodsB.getEndTime();
            // Each test below only sets the flag, so their order does not change the result.
            if (aStartDate.compareTo(bStartDate) == 0 && aEndDate.compareTo(bEndDate) == 0) {
                checkResult = true; // 两个完全包含,取任意一个时间段即可
            }
            // 交集校验：两个时间段交叉, a 4-6, b 3-5（a时间段开始时间在b时间段开始时间跟结束时间中间）
            if (aStartDate.compareTo(bStartDate) > 0 && aStartDate.compareTo(bEndDate) < 0) {
                checkResult = true;
            }
            // 交集校验：两个时间段交叉, a 2-7, b 4-8（b时间段开始时间在A时间段开始时间跟结束时间中间）
            if (bStartDate.compareTo(aStartDate) > 0 && bStartDate.compareTo(aEndDate) < 0) {
                checkResult = true;
            }
            // 交集校验：b时间段包含在a时间段中, a 1-5, b 2-3
            if (aStartDate.compareTo(bStartDate) <= 0 && aEndDate.compareTo(bEndDate) >= 0) {
                checkResult = true;
            }
            // 交集校验：a时间段包含在b时间段中, b 1-5, a 2-3
            if (bStartDate.compareTo(aStartDate) <= 0 && bEndDate.compareTo(aEndDate) >= 0) {
                checkResult = true;
            }
            return checkResult;
        }
        return false;
    }

    /**
     * 检查时间段是否符合标准
     *
     * @param timePeriods
     * @return
     */
    private static boolean checkTimePeriod(TimePeriod timePeriods) {
        // Null ranges, missing ends and zero-length or reversed ranges all count as invalid.
        if (timePeriods == null) {
            return false;
        }
        if (timePeriods.getStartTime() == null || timePeriods.getEndTime() == null) {
            return false;
        }
        boolean checkResult = false;
        if (timePeriods.getEndTime().compareTo(timePeriods.getStartTime()) > 0) {
            checkResult = true;
        }
        return checkResult;
    }


    /**
     * 时间段列表求并集
     */
    public static List<TimePeriod> unionTimePeriod(List<TimePeriod> paramList) {
        List<TimePeriod> unionPeriodList = new ArrayList<>();
        // Sorts the caller's list in place. A single left-to-right sweep then keeps one growing
        // range and either extends it or closes it.
        paramList.sort(Comparator.comparing(TimePeriod::getStartTime));
        TimePeriod timePeriod = null;
        boolean complate = true;
        for (TimePeriod ableInterviewTimePeriod : paramList) {
            // Only the first element reaches this branch. Later on timePeriod is never null, so
            // the flag does not take this path again.
            if (complate && Objects.isNull(timePeriod)) {
                complate = false;
                timePeriod = ableInterviewTimePeriod;
                continue;
            }
            // Uses the closed-interval test, so touching ranges merge: {1,3},{3,5} becomes {1,5}.
            if (hasIntersection(timePeriod, ableInterviewTimePeriod)) {
                // 如果有交叉则合并
                timePeriod = unionPeriod(timePeriod, ableInterviewTimePeriod);
                continue;
            }
            // 没有交叉，存到unionPeriodList中
            unionPeriodList.add(timePeriod);
            timePeriod = ableInterviewTimePeriod;
            complate = true;
        }
        // 将最后一个也加入结果集中
        if (!Objects.isNull(timePeriod)) {
            unionPeriodList.add(timePeriod);
        }
        return unionPeriodList;

    }

    /**
     * 时间段列表求并集
     */
    private static List<TimePeriod> unionTimePeriod(List<TimePeriod> paramListA, List<TimePeriod> paramListB) {
        // Appends B into the caller's list A before merging, so A is changed.
        paramListA.addAll(paramListB);
        // 时间列表求并集
        return unionTimePeriod(paramListA);
    }


    /**
     * 求两个时间段的并集区域
     *
     * @param aPeriod 时间段1
     * @param bPeriod 时间段2
     * @return 并集区域
     */
    private static TimePeriod unionPeriod(TimePeriod aPeriod, TimePeriod bPeriod) {
        LocalDateTime aBegin = getLocalDateTimeByDate(aPeriod.getStartTime());
        LocalDateTime aEnd = getLocalDateTimeByDate(aPeriod.getEndTime());
        LocalDateTime bBegin = getLocalDateTimeByDate(bPeriod.getStartTime());
        LocalDateTime bEnd = getLocalDateTimeByDate(bPeriod.getEndTime());
        TimePeriod timePeriod = new TimePeriod();
        // Converts to LocalDateTime in the system time zone given by KDDateUtils and back, taking
        // the earlier start and the later end.
        timePeriod.setStartTime(getDateByLocalDateTime(getMin(aBegin, bBegin)));
        timePeriod.setEndTime(getDateByLocalDateTime(getMax(aEnd, bEnd)));
        return timePeriod;
    }

    /**
     * 判断两个区域是否有重叠区域
     *
     * @param aPeriod 时间段1
     * @param bPeriod 时间段2
     * @return true/false
     */

    private static boolean hasIntersection(TimePeriod aPeriod, TimePeriod bPeriod) {
        // Unlike the other overlap test, null input gives false here instead of failing.
        if (Objects.isNull(aPeriod) || Objects.isNull(bPeriod)) {
            return false;
        }
        LocalDateTime aBegin = getLocalDateTimeByDate(aPeriod.getStartTime());
        LocalDateTime aEnd = getLocalDateTimeByDate(aPeriod.getEndTime());
        LocalDateTime bBegin = getLocalDateTimeByDate(bPeriod.getStartTime());
        LocalDateTime bEnd = getLocalDateTimeByDate(bPeriod.getEndTime());
        // Closed intervals: equal endpoints count as overlap, as with a {1,3} and b {3,5}.
        return (aBegin.isBefore(bEnd) || aBegin.equals(bEnd)) && (aEnd.isAfter(bBegin) || aEnd.equals(bBegin));
    }

    // 获取两个时间大的一方
    private static LocalDateTime getMax(LocalDateTime time1, LocalDateTime time2) {
        // On equal times time2 is returned.
        if (time1.isAfter(time2)) {
            return time1;
        }
        return time2;
    }

    // 获取两个时间小的一方
    private static LocalDateTime getMin(LocalDateTime time1, LocalDateTime time2) {
        // On equal times time2 is returned.
        if (time1.isBefore(time2)) {
            return time1;
        }
        return time2;
    }

    // 将Date类型转换为LocalDateTime
    private static LocalDateTime getLocalDateTimeByDate(Date date) {
        // Uses the system time zone from KDDateUtils, the same zone as the reverse conversion
        // below.
        return LocalDateTime.ofInstant(date.toInstant(), KDDateUtils.getSysTimeZone().toZoneId());
    }

    // 将LocalDateTime类型转换为Date
    private static Date getDateByLocalDateTime(LocalDateTime localDateTime) {
        // A null input gives null instead of an exception.
        return Objects.isNull(localDateTime) ? null :
            Date.from(localDateTime.atZone(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }
}
