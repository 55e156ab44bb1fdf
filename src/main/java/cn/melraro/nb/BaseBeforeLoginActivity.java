package cn.melraro.nb;

/**
 * Base of the screens shown before login (welcome, guide).
 */
public class BaseBeforeLoginActivity extends BaseActivity {
}
