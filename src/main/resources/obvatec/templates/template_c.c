/*
 * ${apiName}.c: the PWM of CCP${model.instanceNumber}, generated from the standard PWM mode.
 */
#include <xc.h>
#include "${apiName}.h"
<#function hex value><#local digits = "0123456789ABCDEF"><#return "0x" + digits[(value / 16)?floor] + digits[value % 16]></#function>
<#list model.initializers as init>

<#if init.comment?has_content>
/* ${init.comment} */
</#if>
void ${apiName}_${init.name}(void)
{
<#list init.registers as register>
    ${register.name} = ${hex(register.value)};
</#list>
<#if init.getAdditionalSettingOption("timerselpresence")! == "timerselpresent">
    ${init.getAdditionalSettingOption("CCPTMRS")} = ${init.getAdditionalSettingOption("CTSELvalue")};
</#if>
}
</#list>

/* Bits 9..2 of the 10-bit duty value go to CCPR${model.instanceNumber}L, bits 1..0 to DC${model.instanceNumber}B (bits 5:4 of CCP${model.instanceNumber}CON). */
void ${apiName}_LoadDutyValue(uint16_t dutyValue)
{
    CCPR${model.instanceNumber}L = (uint8_t)(dutyValue >> 2);
    CCP${model.instanceNumber}CON = (uint8_t)((CCP${model.instanceNumber}CON & 0xCF) | ((dutyValue & 0x3) << 4));
}
