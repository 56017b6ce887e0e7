// Stand-in of the host platform class kd.bos.entity.plugin.AddValidatorsEventArgs, written from this project's callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/** The validators of an operation: first those its definition lists, then those plug-ins add. */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = new ArrayList<>(validators);
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
