/*
 * Shows the full details of one discount and lets the user favourite it, share it, contact support
 * and browse related shops and discounts. The discount arrives either as a serialized object or as
 * a URI whose query carries priceid, shopid and productid. onActivityCreated fills the views at
 * once if an object was given, then always asks the server for detail resources. When that request
 * succeeds, a handler message fills in the discount if none was given and builds the shop and
 * recommendation lists. The favourite and share buttons are rebound from several places because
 * their views can be ready before or after the data.
 */
package cn.melraro.nb.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.DiscountByCategoryActivity;
import cn.melraro.nb.activityv2.DiscountByShopActivity;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.GeoCoderDemo;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class DiscountDetailFragment extends RoboSherlockFragment {
	/**
	 * Argument keys read in onCreate: DISCOUNT holds a serialized Discount and DISCOUNT_URI holds
	 * a URI string with the ids in its query.
	 */
	public static final String DISCOUNT = "DISCOUNT";
	public static final String DISCOUNT_URI = "DISCOUNT_URI";
	/**
	 * Message code that getData's success callback sends to mHandler so the detail views are built
	 * in handleMessage.
	 */
	protected static final int after_getData = 101;
	private Api.discountGet mApi;
	/**
	 * Last parsed detail response; it stays null until a request succeeds, and the share button
	 * checks it before sharing.
	 */
	private Api.DiscountDetailGetResource mApi_DiscountDetailGetResource;
	@InjectView(R.id.tv_between)
	TextView mBetween;
	@InjectView(R.id.tv_bigger )
	TextView mByTaobao;
	@InjectView(R.id.tv_bigger2)
	TextView mByYihaodian;
	@InjectView(R.id.tv_comments)
	TextView mComments;
	@InjectView(R.id.btn_contact )
	Button mContact;
	@InjectView(R.id.ll_container)
	LinearLayout mContainer;
	private Discount mDiscount;
	@InjectView(R.id.iv_fav)
	View mFav;
	@InjectView(R.id.tv_howdays)
	TextView mHowdays;
	@InjectView(R.id.iv_icfav )
	ImageView mIcLike;
	ImageView mIcShare;
	@InjectView(R.id.iv_img)
	ImageView mImg;
	private LayoutInflater mInflater;
	@InjectView(R.id.tv_liketips)
	TextView mLikeTips;
	@InjectView(R.id.tv_name)
	TextView mName;
	@InjectView(R.id.tv_nowprice)
	TextView mNowprice;
	@InjectView(R.id.tv_originprice)
	TextView mOriginprice;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.resizeLayout)
	View mRoot;
	View mShare;
	@InjectView(R.id.tv_sharetips)
	TextView mShareTips;
	@InjectView(R.id.ll_tuijian)
	LinearLayout mTuijian;
	private String mUri;
	@InjectView(R.id.tv_where)
	TextView mWhere;
	@InjectView(R.id.ll_maps)
	LinearLayout mWherePanel;
	@InjectView(R.id.tv_zhekou)
	TextView mZhekou;
	@InjectView(R.id.ll_zhekou)
	LinearLayout mZhekouPanel;
	/**
	 * Relative endpoint paths passed to RestClient.get; only the detail and favourite paths are
	 * requested in this class.
	 */
	private String mUrl = "/qinqin/discountGet";
	private String mUrl_DiscountDetailGetResource = "/qinqin/DiscountDetailGetResource";
	private boolean hasShared = false;
	private String mUrl_Fav = "/qinqin/favAdd";
	/**
	 * Builds the views that depend on the server response; it runs only after getData has stored a
	 * response whose result is 1.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case after_getData:
				if (mApi_DiscountDetailGetResource != null) {
					// A discount passed in arguments is kept, so the response item is used only
					// when the fragment started from a URI; a null item means the server found
					// nothing, and the expiry toast is shown.
					if (mDiscount == null) {
						mDiscount = mApi_DiscountDetailGetResource.item;
						if (mDiscount != null) {
							uiLogic();
							dealwithZanButton(mDiscount);
							dealwithShareButton(mDiscount);
						} else {
							Toast.makeText(getSherlockActivity(), "此优惠已经过期：）", Toast.LENGTH_SHORT).show();
						}
					}
					// The shop and recommendation panels are built only when at least one shop
					// came back, even if recommended discounts exist.
					if (mApi_DiscountDetailGetResource.shops.size() > 0) {
						mListShop = mApi_DiscountDetailGetResource.shops;
						mListDiscount = mApi_DiscountDetailGetResource.discountitems;
						/*
						 * 具体销售地址信息的repeatview
						 */
						thisAdapter sa = new thisAdapter();
						// Inserts a dash line before every item except the first, so n shops give
						// n-1 separators, for example 3 shops produce shop, line, shop, line,
						// shop.
						for (int i = 0; i < mListShop.size(); i++) {
							View view = sa.getView(i);
							if (i != 0) {
								View dashline = mInflater.inflate(R.layout.dashline, null);
								mWherePanel.addView(dashline);
							}
							mWherePanel.addView(view);
						}
						/*
						 * 这里是组装
						 */
						thisAdapter2 sa2 = new thisAdapter2();
						for (int i = 0; i < mListDiscount.size(); i++) {
							View view = sa2.getView(i);
							if (i != 0) {
								View dashline = mInflater.inflate(R.layout.dashline, null);
								mTuijian.addView(dashline);
							}
							mTuijian.addView(view);
						}
						/*
						 *查看更多按钮的具体实现，展示所有的 
						 */
						if (mApi_DiscountDetailGetResource != null && mApi_DiscountDetailGetResource.cat != null) {
							View more = mInflater.inflate(R.layout.more, null);
							Button btn = (Button) more.findViewById(R.id.btn_map);
							final DiscountCategory dc = mApi_DiscountDetailGetResource.cat;
							btn.setText("查看全部 " + dc.getName());
							btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(getSherlockActivity(), DiscountByCategoryActivity.class);
									intent.putExtra("discountCategory", dc);
									startActivity(intent);
								}
							});
							mTuijian.addView(more);
						}
					}
				}
				break;
			}

			
		}

		
	};
	/**
	 * Shop and recommended-discount lists that the two inner adapter classes read; they are
	 * replaced by the response lists in handleMessage.
	 */
	private List<Shop> mListShop = new ArrayList<Shop>();;
	private List<Discount> mListDiscount = new ArrayList<Discount>();

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discountdetail, container, false);		
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		// Arguments are optional; an empty bundle keeps both fields null so the later null checks
		// decide the path.
		Bundle args = getArguments() ;
		if(args == null) {
			args = new Bundle() ;
		}
		//1. 优惠的实体信息是可能没有的，但是可能有一个uri
		mDiscount = (Discount) args.getSerializable(DISCOUNT);
		// These are read before super.onCreate, so the discount or URI is already set when the
		// lifecycle reaches onActivityCreated.
		mUri = args.getString(DISCOUNT_URI, null);
		super.onCreate(arg0);
		mInflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
		/*
		 * 自定义的ab
		 */	
		if(getSherlockActivity() != null) {
			// Replaces the action bar with a custom header; the share view only exists after this,
			// which is why the share binding waits for setActionBarCustormView.
			getSherlockActivity().getSupportActionBar().setCustomView(R.layout.detail_custom_header);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Binds the custom header: the left panel closes the activity, and the share views are looked
	 * up here. If the discount is already known, the favourite and share buttons are bound now;
	 * otherwise handleMessage binds them later.
	 */
	private void setActionBarCustormView() {
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		if(view != null) {
			View leftPanel = view.findViewById(R.id.left_panel);
			leftPanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getSherlockActivity().finish();
				}
			});
			
			mShare =view.findViewById(R.id.ll_share);
			mIcShare = (ImageView) view.findViewById(R.id.iv_icshare);
			if(mDiscount != null) {
				dealwithZanButton(mDiscount);
				dealwithShareButton(mDiscount);
			}
		}
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Opens the chat screen with the talker user from the system config, passed under the
		// extra key shown.
		mContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getSherlockActivity() != null) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), ChatUiActivity.class);
					User talker = Config.getSystemConfig(getSherlockActivity()).systemConfig.talker;
					intent.putExtra("用户参数", talker);
					startActivity(intent);
				}
				
			}
		});
	}
	
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With a passed-in discount the views fill right away, and the detail request below still
		// runs for the shop and recommendation lists.
		if(mDiscount != null) {
			uiLogic();
		}
		// Ids default to empty strings, so with neither a discount nor a URI the request is still
		// sent with empty ids.
		String priceid ="";
		String shopid ="";
		String productid="";
		if(mDiscount != null) {
			priceid = String.valueOf(mDiscount.getPriceid());
			shopid = String.valueOf(mDiscount.getShopid());
			productid = String.valueOf(mDiscount.getProductid());
		} 
		// The URI is used only when no discount object was given; getQueryParameter returns null
		// for any id missing from the query.
		if(mDiscount == null && mUri != null){
			Uri uri = Uri.parse(mUri);
			priceid = uri.getQueryParameter("priceid");
			shopid =uri.getQueryParameter("shopid");
			productid = uri.getQueryParameter("productid");
		} 
		getData(priceid, shopid, productid) ;
		
	}
	/**
	 * 获取最近一次的定位结果
	 * @return
	 */
	public BDLocation getLoc() {
		// Asks the application-wide LocationClient for its last fix without starting a new
		// request; the result may be null, and then only the trace line is skipped.
		LocationClient mLocClient = ((HuotuApplication) getActivity().getApplicationContext()).mLocationClient;
		BDLocation location = mLocClient.getLastKnownLocation();
		if (location != null) {
			Trace.sysout("init location: " + location.getLatitude() + "  " + location.getLongitude());
		}
		return location;
	}

		
	/**
	 * UI响应 即填充数据
	 */
	private void uiLogic() {
		// 显示优惠名称
		mName.setText(mDiscount.getProductname());
		// 显示活动时间
		Date enddate = mDiscount.getEnddate();
		mHowdays.setText(Html.fromHtml(Var.getShowTips(mDiscount)));
		Date startdate = mDiscount.getStartdate();
		SimpleDateFormat sdFormat = new SimpleDateFormat("MM月dd日");
		if (enddate != null) {
			// Subtracts 86400000 ms, one day, before formatting, so an end date of the 10th shows
			// as the 9th in the range; the start date is formatted without a null check.
			long newendlong = enddate.getTime() - 86400000L;
			Date newend = new Date(newendlong);
			String text = sdFormat.format(startdate) + "-" + sdFormat.format(newend);
			mBetween.setText(text);
		}
		// 显示商家
		mWhere.setText(mDiscount.getShopname() + "：");
		mWhere.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getSherlockActivity(), DiscountByShopActivity.class);
				intent.putExtra(DISCOUNT, mDiscount);
				startActivity(intent);
			}
		});
		// 显示现价
		mNowprice.setText("￥" + Var.getPrice(mDiscount));
		
		// 显示折扣
		if (mDiscount.getRate() < 0d) {
			String format = Var.getZhe(mDiscount);
			mZhekou.setText(format+"折");
			mZhekouPanel.setVisibility(View.VISIBLE);
		} else {
			mZhekouPanel.setVisibility(View.GONE);
		}
		Var.getZhe(mDiscount);
		// 显示原价
		mOriginprice.setText(Var.getXiaoshu((mDiscount.getHprice() + mDiscount.getTprice()) / 2f, 2));
		// 原价打上删除线
		mOriginprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 设置中划线
		mByTaobao.setText(String.valueOf( mDiscount.getTprice()));
		mByYihaodian.setText(String.valueOf(mDiscount.getHprice()));
		String comments = mDiscount.getComments();
		if(!TextUtils.isEmpty(comments)) {
			mComments .setText(comments);
			mComments.setVisibility(View.VISIBLE);
		} else {
			mComments.setVisibility(View.GONE);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.ic_louding) 
		.build();
		// Loads the main picture through mImageLoader, keeping it in memory and disk caches and
		// showing the loading drawable until it arrives.
		mImageLoader.displayImage(mDiscount.getPicurl(), mImg, options);
		// 显示过期信息
		mHowdays.setText(Html.fromHtml(Var.getShowTips(mDiscount)));

		if (mDiscount != null) {
			dealwithZanButton(mDiscount);
			dealwithShareButton(mDiscount);
		}

	}

	/**
	 * Does nothing while mShare is null, that is, before the custom header exists; after that each
	 * call replaces the click listener.
	 */
	private void dealwithShareButton(final Discount mDiscount2) {
		if (mShare != null) {
			mShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Shares the server's share text through the system chooser, titled with the
					// server's share title; without a detail response it only shows a retry toast.
					if (mApi_DiscountDetailGetResource != null) {
						String content = mApi_DiscountDetailGetResource.sharetext;
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, content);
						startActivity(Intent.createChooser(shareIntent, mApi_DiscountDetailGetResource.sharetitle));
						// Marks that a share was started and rebinds the listener, which stays the
						// same share action.
						hasShared = true;
						dealwithShareButton(mDiscount);

					} else {
						if (getSherlockActivity() != null) {
							Toast.makeText(getSherlockActivity(), "详情获取失败，请返回重试+_+", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * A fav count above zero counts as favourited, so the button shows the cancel style and a
	 * click sends type 0; otherwise it shows the like style and a click sends type 1.
	 */
	private void dealwithZanButton(final Discount q) {
		boolean hasZan = q.getFav() > 0 ? true : false;
		if (hasZan) {
			mFav.setBackgroundResource(R.drawable.bg_likecancel_panel);
			mIcLike.setImageResource(R.drawable.ic_likecancel);
			mLikeTips.setText("已收藏");
			mLikeTips.setTextColor(getResources().getColor(R.color.white));
			mFav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					removeMyFeedBack(q, 0);
				}
			});
		} else {
			mFav.setBackgroundResource(R.drawable.bg_like_panel);
			mIcLike.setImageResource(R.drawable.ic_like);
			mLikeTips.setText("收藏");
			mLikeTips.setTextColor(getResources().getColor(R.color.red));
			mFav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					removeMyFeedBack(q, 1);
				}
			});

		}

	}

	/**
	 * 收藏点赞逻辑实现
	 * 
	 * @param replyType
	 *            收藏还是取消， 0是取消，1是收藏
	 */
	private void removeMyFeedBack(final Discount q, int replyType) {
		RequestParams params = new RequestParams();
		params.put("priceid", String.valueOf(q.getPriceid()));
		params.put("type", String.valueOf(replyType));
		RestClient.get(getSherlockActivity(), mUrl_Fav, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(String arg1) {
				Trace.sysout(arg1);
				// The response can arrive after the fragment has left its activity, so nothing is
				// touched when there is no activity.
				if (getSherlockActivity() == null) {
					return;
				}
				if (!TextUtils.isEmpty(arg1)) {
					Api.favAdd api = Api.get_favAdd(arg1);
					// Only result 1 changes state: the returned fav count is stored on the
					// discount and the button is redrawn from mDiscount. Every other result just
					// shows the server message.
					if (api.result == 1) {
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
						q.setFav(api.fav);
						dealwithZanButton(mDiscount);
					} else if (api.result == -1) {
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			};

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});

	}
	/**
	 * 获取优惠详情
	 * 传入的参数，如果有实体优惠的话，就用实体优惠的值传入，没有的话，就用uri中的priceid等从服务器去取优惠实体信息
	 * @param priceid
	 * @param shopid
	 * @param productid
	 */
	public void getData(String priceid, String shopid, String productid) {
		RequestParams params = new RequestParams();
		params.put("priceid", priceid);
		params.put("shopid", shopid);
		params.put("productid", productid);
		RestClient.get(getActivity(), mUrl_DiscountDetailGetResource, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String arg1) {
				Trace.sysout(arg1);
				// Leaves the response unused when the fragment is no longer attached, as in
				// removeMyFeedBack.
				if (getActivity() == null) {
					return;
				}
				if (!TextUtils.isEmpty(arg1)) {
					mApi_DiscountDetailGetResource = Api.get_DiscountDetailGetResource(arg1);
					if (mApi_DiscountDetailGetResource.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
					}
				} else {
					Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			};

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			};
		});
	}

	/**
	 * 销售地址的 获取view的方法
	 *
	 */
	class thisAdapter {
		/**
		 * 获取组数
		 */

		public int getCount() {
			return mListShop.size();
		}

		/**
		 * 获取一个指定的组
		 */
		public Object getItem(int position) {
			return mListShop.get(position);
		}

		/**
		 * 获取显示指定组的视图对象
		 */
		public View getView(int position) {

			View convertView = mInflater.inflate(R.layout.shop_item, null);
			TextView mName = (TextView) convertView.findViewById(R.id.tv_shopname );
			Button mMap = (Button) convertView.findViewById(R.id.btn_map);
			final Shop q = (Shop) getItem(position);
			mName.setText(q.getName());
			// The map button opens the map screen with the row's Shop, while a tap on the name
			// opens the shop's discount list using the current detail discount rather than the
			// row's shop.
			mMap.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), GeoCoderDemo.class);
					intent.putExtra("SHOP", q);
					getSherlockActivity().startActivity(intent);
				}
			});
			
			mName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), DiscountByShopActivity.class);
					intent.putExtra(DISCOUNT, mDiscount);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
	/**
	 * 推荐的优惠
	 *
	 */
	class thisAdapter2 {
		private int size ;
		
		public thisAdapter2() {
			if(getSherlockActivity() != null) {
				size = getSherlockActivity().getResources().getDimensionPixelOffset(R.dimen.group_list_item_image_heght);
				
			} else {
				// Falls back to 150 pixels when no activity is attached to resolve the dimension.
				size = 150 ;
			}
		}

		/**
		 * 获取组数
		 */

		public int getCount() {
			return mListDiscount.size();
		}

		/**
		 * 获取一个指定的组
		 */
		public Object getItem(int position) {
			return mListDiscount.get(position);
		}

		/**
		 * 获取显示指定组的视图对象
		 */
		public View getView(int position) {
			View convertView = mInflater.inflate(R.layout.discount_tuijian_item, null);
			Discount q = (Discount) getItem(position);
			handleItem(convertView, q);
			return convertView;
		}

		/**
		 * Fills one recommendation row with the same price, discount and expiry rules as uiLogic,
		 * then makes the row open a new detail screen for that discount.
		 */
		private void handleItem(View convertView, final Discount discount) {
			TextView mZhekou = (TextView) convertView.findViewById(R.id.tv_zhekou);
			LinearLayout mZhekouPanel = (LinearLayout) convertView.findViewById(R.id.ll_zhekou);
			TextView mName = (TextView) convertView.findViewById(R.id.tv_name);
			LinearLayout mgroupitemview = (LinearLayout) convertView.findViewById(R.id.view_groupitem);
			ImageView mGourpbg = (ImageView) convertView.findViewById(R.id.image_gourpbg);
			TextView mHighPrice = (TextView) convertView.findViewById(R.id.tv_originalprice);
			TextView mPrice = (TextView) convertView.findViewById(R.id.tv_jiaqian );
			TextView mWhere = (TextView) convertView.findViewById(R.id.tv_where);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.iv_fav);
			ImageView view = (ImageView) convertView.findViewById(R.id.iv_icfav);
			TextView view1 = (TextView) convertView.findViewById(R.id.tv_liketips);
			TextView mLastTime = (TextView) convertView.findViewById(R.id.tv_lasttime);
			
			mName.setText(discount.getProductname());
			mPrice.setText("￥" + Var.getPrice(discount));
			// 显示折扣
			if (discount.getRate() < 0d) {
				String format = Var.getZhe(discount);
				mZhekou.setText(format+"折");
				mZhekouPanel.setVisibility(View.VISIBLE);
			} else {
				mZhekouPanel.setVisibility(View.GONE);
			}
			mHighPrice.setText(Var.getXiaoshu((discount.getHprice() + discount.getTprice()) / 2f, 2));
			mHighPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 设置中划线
			mWhere.setText(discount.getShopname());
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.ic_louding) 
			.build();
			String picurl = discount.getPicurl();
			// The image URL is rebuilt through RestClient.getImgUrl2 with size passed as both
			// width and height, so the server image matches the row's square image view.
			picurl = RestClient.getImgUrl2(picurl, 1, 100, size, size, getSherlockActivity());
			mImageLoader.displayImage(picurl, mGourpbg, options);
			mLastTime.setText(Html.fromHtml(Var.getShowTips(discount)));
			
			mgroupitemview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (getSherlockActivity() != null) {
						intent.setClass(getSherlockActivity(), DiscountDetailActivity.class);
						intent.putExtra("discount", discount);
						getSherlockActivity().startActivity(intent);
					}
				}
			});
		}

	}

}
