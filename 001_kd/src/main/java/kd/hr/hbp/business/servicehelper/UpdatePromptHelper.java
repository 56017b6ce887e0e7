/*
 * Resets prompt content to its default inside a single transaction on the "hmp" route. It first
 * reads the given content rows and collects the prompt ids whose system content differs from their
 * prompt content. It then sets fselectcontent to '1' on the other prompts linked to those rows.
 * Finally it blanks the prompt content and text of the given rows whose prompt carries that flag.
 * Any failure marks the transaction for rollback and rethrows the error.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.base.Joiner;

import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRStringUtils;

public class UpdatePromptHelper {

    private static final DBRoute DB_ROUTE_HMP = new DBRoute("hmp");

    public static UpgradeResult updatePrompt(List<Long> contentIds) {
        UpgradeResult result = new UpgradeResult();
        // Both updates run under this handle, so markRollback in the catch block undoes them
        // together.
        TXHandle txHandle = TX.required();
        try {
            // The ids are joined with commas, e.g. [5, 9] gives "5,9", and the result fills the IN
            // list of all three statements.
            String ids = Joiner.on(",").join(contentIds);
            String sbSql = new StringBuilder().append("select fpromptid,fsyscontent,fpromptcontent from t_hrcs_promptcontent where fid in (")
                    .append(ids).append(")").toString();
            DataSet dataSet = DB.queryDataSet("UpdatePromptHelper",DB_ROUTE_HMP,sbSql);
            StringBuilder stringBuilder = new StringBuilder();
            try {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String promptId = next.getString("fpromptid");
                    String sysContent = next.getString("fsyscontent");
                    String promptContent = next.getString("fpromptcontent");
                    // A prompt whose content differs from the system text is left out of the
                    // flagging below, so its content is not cleared.
                    if (!HRStringUtils.equals(sysContent, promptContent)) {
                        stringBuilder.append(promptId).append(",");
                    }
                }
            } finally {
                dataSet.close();
            }
            String promptIds = stringBuilder.toString();
            StringBuilder stringBuilderOne =  new StringBuilder()
                    .append("Update t_hrcs_prompt  set fselectcontent = '1'")
                    .append("  where fid in (select  pc.fpromptid from t_hrcs_promptcontent pc ")
                    .append("where pc.fid in (").append(ids).append("))");
            // The trailing comma is stripped, e.g. "11,12," becomes "11,12". When no prompt
            // differed, the NOT IN clause is skipped and every prompt of the given rows is
            // flagged.
            if(promptIds.length()>0){
                promptIds = promptIds.substring(0, promptIds.length() - 1);
                stringBuilderOne.append(" and fid not in (").append(promptIds).append(")");
            }
            DB.execute(DB_ROUTE_HMP, stringBuilderOne.toString());
            StringBuilder stringBuilderTwo = new StringBuilder()
                    .append("Update t_hrcs_promptcontent  set fpromptcontent  = '' , fcontenttext = '' ")
                    .append("where  fid in (").append(ids).append(")")
                    .append("  and  fpromptid in (select p.fid from t_hrcs_prompt p where p.fselectcontent ='1')");
            // This must run after the first update because its subquery reads the fselectcontent
            // flags that update sets.
            DB.execute(DB_ROUTE_HMP, stringBuilderTwo.toString());
            result.setLog("PromptUpgradeService update completed");
            result.setSuccess(true);
            result.setEl("warning");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            txHandle.markRollback();
            // Callers get a KDException carrying the message rather than the failed result object.
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            txHandle.close();
        }
    }
}
