package kd.hr.hbp.common.model.smartsearch;

/**
 * Keyword analysis settings of a smart search word config (the AI word splitting). Nothing in
 * this library reads it yet.
 */
public class GPTKWAnalysisBO {
}
