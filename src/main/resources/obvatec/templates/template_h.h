/*
 * ${apiName}.h: the PWM of CCP${model.instanceNumber}, generated from the standard PWM mode.
 */
#ifndef ${apiName?upper_case}_H
#define ${apiName?upper_case}_H

#include <stdint.h>

<#list model.initializers as init>
void ${apiName}_${init.name}(void);
</#list>
void ${apiName}_LoadDutyValue(uint16_t dutyValue);

#endif
