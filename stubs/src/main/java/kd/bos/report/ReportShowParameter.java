// Stand-in of the host platform class kd.bos.report.ReportShowParameter, written from this project's callers.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;
}
