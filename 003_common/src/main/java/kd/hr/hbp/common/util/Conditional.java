package kd.hr.hbp.common.util;

import java.util.function.Supplier;

/**
 * Builds a boolean expression from lambda conditions and evaluates it lazily. The head node
 * returned by getNew keeps a singly linked chain through next, and tail marks where the next and,
 * or or notAll link attaches. A nested Conditional can be hung on the tail node through in.
 * getValue folds the chain strictly left to right with no operator precedence and short-circuits
 * each and/or link, so "a, or b, and c" reads as (a or b) and c.
 */
public class Conditional {

    //lambda判断条件
    private Supplier<Boolean> condition;
    //当前操作模式 and / or / not(not all)
    private String option;
    //not操作标志
    private Boolean notFlag;
    //x and y 的 y
    private Conditional next;
    //以 and / or 方式组合进来的子条件
    private Conditional in;
    //永远指向当前最后一个
    private Conditional tail;

    public static Conditional getNew(Supplier<Boolean> condition){
        return new Conditional(condition);
    }

    private Conditional(Supplier<Boolean> condition){
        this.condition = condition;
        this.tail = this;
        this.notFlag = false;
    }

    private Conditional(String option,Supplier<Boolean> condition){
        this.option = option;
        this.condition = condition;
        this.notFlag = false;
    }

    public Conditional or(Supplier<Boolean> condition){
        this.tail.next = new Conditional("or",condition);
        this.tail = this.tail.next;
        return this;
    }

    /**
     * Attaches conditional as the tail node's nested part and overwrites that object's own option.
     * A second nested call on the same tail replaces the first.
     */
    public Conditional or(Conditional conditional){
        this.tail.in = conditional;
        this.tail.in.option = "or";
        return this;
    }

    public Conditional and(Supplier<Boolean> condition){
        this.tail.next = new Conditional("and",condition);
        this.tail = this.tail.next;
        return this;
    }

    public Conditional and(Conditional conditional){
        this.tail.in = conditional;
        this.tail.in.option = "and";
        return this;
    }

    /**
     * Inverts only the tail node's own supplier result, before its nested part is combined with
     * it.
     */
    public Conditional not(){
        this.tail.notFlag = true;
        return this;
    }

    /**
     * The appended node reuses the head's supplier only to fill the field. getValue never
     * evaluates a not node; it just flips the result built so far.
     */
    public Conditional notAll(){
        this.tail.next = new Conditional("not",condition);
        this.tail = this.tail.next;
        return this;
    }

    public boolean getValue(){
        boolean currentResult = this.nodeValue();

        Conditional nextCon = next;
        while(nextCon != null){
            // Example: a true, then "and b" with b false, then "or c" with c true, gives true,
            // then false, then true. An and link is skipped once the result is false, and an or
            // link once it is true.
            if (nextCon.option.equals("not")) currentResult = !currentResult;
            else if (currentResult && nextCon.option.equals("and")) currentResult = nextCon.nodeValue();
            else if (!currentResult && nextCon.option.equals("or")) currentResult = nextCon.nodeValue();
            nextCon = nextCon.next;
        }
        return currentResult;
    }

    /**
     * This node's own value: its supplier, its not flag and its in part, without the nodes after it.
     */
    private boolean nodeValue(){
        boolean currentResult = this.condition.get();
        if (this.notFlag) currentResult = !currentResult;

        if (this.in != null){
            // The nested expression is always evaluated, even when currentResult already decides
            // the outcome.
            boolean inResult = this.in.getValue();
            currentResult = this.doOption(currentResult,this.in.option,inResult);
        }
        return currentResult;
    }

    private boolean doOption(boolean resultA, String option, boolean resultB) {
        // Any option other than "and" is combined as or.
        return option.equals("and") ? resultA && resultB : resultA || resultB;
    }
}
