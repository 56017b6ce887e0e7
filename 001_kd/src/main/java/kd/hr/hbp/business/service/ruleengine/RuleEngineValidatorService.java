/*
 * Checks that a scene number or parameter code is an identifier: a letter or underscore first,
 * then letters, digits or underscores. For example, "scene_1" passes and "1scene" fails.
 */
package kd.hr.hbp.business.service.ruleengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  规则引擎校验
 */
public class RuleEngineValidatorService {

    /**
     * Both patterns are the same, and an empty string does not match either one.
     */
    private static final Pattern SCENE_NUMBER_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
    private static final Pattern SCENE_PARAM_CODE_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");

	private RuleEngineValidatorService() {
    }

    /**
     * A null argument throws NullPointerException from Pattern.matcher.
     */
    public static boolean validateSceneNumber(String number){
        Matcher matcher = SCENE_NUMBER_PATTERN.matcher(number);
        return matcher.matches();
    }

    public static boolean validateParamCode(String paramCode){
        Matcher matcher = SCENE_PARAM_CODE_PATTERN.matcher(paramCode);
        return matcher.matches();
    }
}
