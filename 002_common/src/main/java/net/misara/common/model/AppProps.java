/*
 * Spring bean holding the tasks.maxignores setting, injected when the bean is created.
 */
package net.misara.common.model;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class AppProps {

    /**
     * No default is given, so this property must be defined.
     */
    @Value("${tasks.maxignores}")
    private Integer tasksMaxIgnores;

}
