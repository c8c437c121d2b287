package ctd.accredit.list;

/**
 * 业务模块/子系统
 */
public class ModuleWhiteList extends ApplicationWhiteList{

}
