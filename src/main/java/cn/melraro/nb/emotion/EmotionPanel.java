/*
 * Vertical panel of three tab labels, each showing one emotion pager while hiding the others. The
 * first pager sits in the inflated layout; the second and third start as ViewStubs and are
 * inflated by getEPP the first time their tab is chosen. A pager is filled from EmotionProvider
 * only while it has no emotions, and its clicks travel through mEmotionPanelItem to whatever
 * listener was set on the panel. Both constructors run initUI, which ends by selecting the first
 * tab.
 */
package cn.melraro.nb.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.nb.R;

public class EmotionPanel extends LinearLayout {
    
    private EmotionPanelPager mFirstEPP;
    private EmotionPanelPager mThirdEPP;
    private EmotionPanelPager mSecondEPP;
    /**
     * Relays pager clicks to the outer listener, read at click time; clicks before a listener is
     * set are dropped.
     */
    private EmotionPanelItem mEmotionPanelItem = new EmotionPanelItem() {
        
        @Override
        public void onEmotionPanelItemClick(Emoji emotion, View view) {
            if (mOnEmotionPanelItemClickListener != null) {
                mOnEmotionPanelItemClickListener.onEmotionPanelItemClick(emotion, view);
            }
        }
    };
    private TextView mSecond;
    private TextView mFirst;
    private TextView mThird;
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener;
    /**
     * Matches the clicked view by identity against the three tab labels.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v == mFirst) {
                
                first();
            } else if (v == mSecond) {
                second();
                
            } else if (v == mThird) {
                third();
                
            }
        }
        
    };
    
    public EmotionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }
    
    /**
     * Inflates the stub only while the cached pager is null; inflating removes the stub from the
     * hierarchy, so callers must store the result back in their field.
     */
    private EmotionPanelPager getEPP(EmotionPanelPager epp, int resEpp, int resStup) {
        if (epp == null) {
            ViewStub stub = (ViewStub) findViewById(resStup);
            epp = (EmotionPanelPager) stub.inflate();
        }
        epp.setVisibility(VISIBLE);
        return epp;
    }
    
    public EmotionPanel(Context context) {
        super(context);
        initUI(context);
    }
    
    private void initUI(Context context) {
        // 需要确保是垂直方向
        setOrientation(VERTICAL);
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.emotion_panel, this, true);
        
        mFirst = (TextView) this.findViewById(R.id.tab_default);
        mFirst.setOnClickListener(mClickListener);
        
        mSecond = (TextView) this.findViewById(R.id.tab_emoji);
        mSecond.setOnClickListener(mClickListener);
        
        mThird = (TextView) this.findViewById(R.id.tab_sina_flower);
        mThird.setOnClickListener(mClickListener);
        
        // Found directly rather than through a stub, so first() can use it without a null check.
        mFirstEPP = (EmotionPanelPager) findViewById(R.id.emotion_default);
        
        initUI2();
        
        // Must run after mFirstEPP is assigned, since first() dereferences it.
        first();
    }
    
    public void initUI2() {
        
    }
    
    /**
     * The second and third pagers stay null until their tab is first opened.
     */
    private void setEPPGone(EmotionPanelPager epp) {
        if (epp != null) {
            epp.setVisibility(GONE);
        }
    }
    
    private void first() {
        // Exactly one tab is marked selected at a time.
        mFirst.setSelected(true);
        mSecond.setSelected(false);
        mThird.setSelected(false);
        
        mFirstEPP.setVisibility(View.VISIBLE);
        setEPPGone(mSecondEPP);
        setEPPGone(mThirdEPP);
        // Fills the pager only once; later visits just toggle visibility.
        if (!mFirstEPP.hasEmotion()) {
            mFirstEPP.init(EmotionProvider.getInstance(getContext()).getCEmotionList());
            mFirstEPP.setOnPagerItemClickListener(mEmotionPanelItem);
        }
    }
    
    private void second() {
        mFirst.setSelected(false);
        mSecond.setSelected(true);
        mThird.setSelected(false);
        
        // Hidden rather than removed, so its pages stay built.
        mFirstEPP.setVisibility(View.GONE);
        mSecondEPP = getEPP(mSecondEPP, R.id.emotion_emoji, R.id.emotion_emoji_stub);
        setEPPGone(mThirdEPP);
        if (!mSecondEPP.hasEmotion()) {
            mSecondEPP.init(EmotionProvider.getInstance(getContext()).getEmotionList());
            mSecondEPP.setOnPagerItemClickListener(mEmotionPanelItem);
        }
    }
    
    private void third() {
        mFirst.setSelected(false);
        mSecond.setSelected(false);
        mThird.setSelected(true);
        
        mFirstEPP.setVisibility(View.GONE);
        setEPPGone(mSecondEPP);
        mThirdEPP = getEPP(mThirdEPP, R.id.emotion_custiom1, R.id.emotion_custom1_stub);
        if (!mThirdEPP.hasEmotion()) {
            mThirdEPP
                    .init(EmotionProvider.getInstance(getContext()).getEmotionList());
            mThirdEPP.setOnPagerItemClickListener(mEmotionPanelItem);
        }
    }
    
    /**
     * May be called before or after tabs are opened, since the relay reads the field on every
     * click.
     */
    public void setOnEmotionPanelItemClickListener(
            OnEmotionPanelItemClickListener onEmotionPanelItemClickListener) {
        mOnEmotionPanelItemClickListener = onEmotionPanelItemClickListener;
    }
    
}
