/*
 * Declares the parser contract: an init hook plus default helpers that take the entity alias from
 * a dotted field alias.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser;

import java.io.Serializable;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;

public interface IAlgoXParser extends Serializable {
    long serialVersionUID = 4823802986850236795L;

    void init();

    /**
     * 解析alias，获取主实体/关联实体别名
     */
    default String parseAliasReturnEntityAlias(String alias) {
        //一种是主实体，一种是关联实体
        String relEntityAlias = alias.split("\\.")[0];
        String relEntityAliasExtend = AlgoXFieldInfo.replaceAlgoxAlias(relEntityAlias);
        // AlgoX别名扩展中含分隔符时，取分隔符前的实体别名
        if (relEntityAliasExtend.contains("_UNI_CODE_SPLIT_")) {
            return relEntityAliasExtend.split("_UNI_CODE_SPLIT_")[0];
        }
        return relEntityAlias;
    }

    /**
     * 解析alias，获取实体的别名。
     * 一种是主实体，一种是关联实体，如：id;a.id;b.id
     */
    default String parseAliasReturnRelEntityAlias(String alias) {
        //一种是主实体，一种是关联实体
        return alias.split("\\.")[0];
    }


}
